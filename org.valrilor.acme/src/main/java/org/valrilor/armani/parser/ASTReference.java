/*
 * Represents a Reference tree node: the constructors defer to SimpleNode, and jjtAccept returns
 * the result of visitor.visit for this type.
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTReference extends SimpleNode {
  public ASTReference(int id) {
    super(id);
  }

  public ASTReference(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
