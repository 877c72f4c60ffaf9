/*
 * Represents a PathSeparator tree node: the constructors forward the id and parser to SimpleNode,
 * and jjtAccept dispatches to the visitor with data.
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTPathSeparator extends SimpleNode {
  public ASTPathSeparator(int id) {
    super(id);
  }

  public ASTPathSeparator(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
