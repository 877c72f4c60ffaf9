/*
 * Models a ParentheticalExpression tree node that adds nothing to SimpleNode; jjtAccept
 * double-dispatches so the visitor's overload for this exact type runs.
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTParentheticalExpression extends SimpleNode {
  public ASTParentheticalExpression(int id) {
    super(id);
  }

  public ASTParentheticalExpression(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
