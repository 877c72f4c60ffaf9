/*
 * Models a SetReference tree node that adds nothing to SimpleNode; jjtAccept dispatches to the
 * visitor's overload and propagates any ArmaniParserVisitorException.
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTSetReference extends SimpleNode {
  public ASTSetReference(int id) {
    super(id);
  }

  public ASTSetReference(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
