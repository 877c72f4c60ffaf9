/*
 * Represents a DRNegateExpression tree node: the constructors hand the id to SimpleNode, and
 * jjtAccept dispatches to the visitor, passing on any ArmaniParserVisitorException.
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTDRNegateExpression extends SimpleNode {
  public ASTDRNegateExpression(int id) {
    super(id);
  }

  public ASTDRNegateExpression(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
