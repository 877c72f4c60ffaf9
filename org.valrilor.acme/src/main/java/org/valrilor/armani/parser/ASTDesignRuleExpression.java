/*
 * Models a DesignRuleExpression node that holds no fields of its own; jjtAccept routes the visitor
 * to the overload for this type and returns its result.
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTDesignRuleExpression extends SimpleNode {
  public ASTDesignRuleExpression(int id) {
    super(id);
  }

  public ASTDesignRuleExpression(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
