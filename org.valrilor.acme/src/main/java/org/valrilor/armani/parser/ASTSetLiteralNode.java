/*
 * Represents a SetLiteralNode tree node: the constructors pass the id and parser to SimpleNode,
 * and jjtAccept returns whatever the visitor produces for it.
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTSetLiteralNode extends SimpleNode {
  public ASTSetLiteralNode(int id) {
    super(id);
  }

  public ASTSetLiteralNode(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
