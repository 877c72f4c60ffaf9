/*
 * Represents a LiteralConstant parse tree node: the constructors defer to SimpleNode, and
 * jjtAccept returns whatever the visitor's LiteralConstant overload produces.
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTLiteralConstant extends SimpleNode {
  public ASTLiteralConstant(int id) {
    super(id);
  }

  public ASTLiteralConstant(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
