/*
 * Represents a DesignRule tree node: the constructors pass the id to SimpleNode, and jjtAccept
 * lets the visitor pick its DesignRule overload.
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTDesignRule extends SimpleNode {
  public ASTDesignRule(int id) {
    super(id);
  }

  public ASTDesignRule(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
