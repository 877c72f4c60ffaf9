/*
 * Represents a DRMultiplicativeExpression node: the constructors forward the id, with or without
 * the parser, to SimpleNode, and jjtAccept returns whatever the visitor's visit overload returns.
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTDRMultiplicativeExpression extends SimpleNode {
  public ASTDRMultiplicativeExpression(int id) {
    super(id);
  }

  public ASTDRMultiplicativeExpression(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
