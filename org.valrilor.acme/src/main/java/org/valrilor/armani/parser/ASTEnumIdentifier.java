/*
 * Represents an EnumIdentifier tree node: the constructors defer to SimpleNode, and jjtAccept
 * dispatches to the visitor's matching visit method with the given data.
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTEnumIdentifier extends SimpleNode {
  public ASTEnumIdentifier(int id) {
    super(id);
  }

  public ASTEnumIdentifier(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
