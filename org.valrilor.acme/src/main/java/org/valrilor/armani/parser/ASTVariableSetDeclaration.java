/*
 * Represents a VariableSetDeclaration tree node: the constructors forward the id, with or without
 * the parser, to SimpleNode, and jjtAccept dispatches to the visitor's matching overload.
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTVariableSetDeclaration extends SimpleNode {
  public ASTVariableSetDeclaration(int id) {
    super(id);
  }

  public ASTVariableSetDeclaration(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
