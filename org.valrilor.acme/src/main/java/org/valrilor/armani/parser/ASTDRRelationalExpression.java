/*
 * Represents a DRRelationalExpression parse tree node: the constructors forward the id and parser
 * to SimpleNode, and jjtAccept double-dispatches through visitor.visit(this, data).
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTDRRelationalExpression extends SimpleNode {
  public ASTDRRelationalExpression(int id) {
    super(id);
  }

  public ASTDRRelationalExpression(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
