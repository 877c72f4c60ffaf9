/*
 * Represents a SetExpression parse tree node: the constructors forward the id to SimpleNode, and
 * jjtAccept routes the visitor to its SetExpression overload.
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTSetExpression extends SimpleNode {
  public ASTSetExpression(int id) {
    super(id);
  }

  public ASTSetExpression(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
