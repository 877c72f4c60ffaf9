/*
 * Represents a DRIffExpression parse tree node: the constructors pass the id, and optionally the
 * parser, to SimpleNode, and jjtAccept double-dispatches to the visitor.
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTDRIffExpression extends SimpleNode {
  public ASTDRIffExpression(int id) {
    super(id);
  }

  public ASTDRIffExpression(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
