/*
 * Models a DRNegativeExpression node that adds no state to SimpleNode; jjtAccept calls the
 * visitor's overload for this type and returns its result unchanged.
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTDRNegativeExpression extends SimpleNode {
  public ASTDRNegativeExpression(int id) {
    super(id);
  }

  public ASTDRNegativeExpression(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
