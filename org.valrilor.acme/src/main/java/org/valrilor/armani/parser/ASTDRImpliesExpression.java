/*
 * Models a DRImpliesExpression tree node whose constructors defer to SimpleNode; jjtAccept hands
 * itself and data to the visitor's matching visit overload and returns its result.
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTDRImpliesExpression extends SimpleNode {
  public ASTDRImpliesExpression(int id) {
    super(id);
  }

  public ASTDRImpliesExpression(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
