/*
 * Models a FormalParam tree node with no added state; jjtAccept double-dispatches to the visitor
 * and propagates any ArmaniParserVisitorException it throws.
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTFormalParam extends SimpleNode {
  public ASTFormalParam(int id) {
    super(id);
  }

  public ASTFormalParam(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
