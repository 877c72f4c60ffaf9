/*
 * Models a SetConstructor tree node with no state of its own; jjtAccept double-dispatches to the
 * visitor and returns that call's result.
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTSetConstructor extends SimpleNode {
  public ASTSetConstructor(int id) {
    super(id);
  }

  public ASTSetConstructor(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
