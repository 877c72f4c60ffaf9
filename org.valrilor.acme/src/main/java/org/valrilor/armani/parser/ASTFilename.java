/*
 * Represents a Filename parse tree node: the constructors forward the id to SimpleNode, and
 * jjtAccept returns the result of the visitor's Filename overload.
 */
package org.valrilor.armani.parser;

import org.valrilor.armani.visitor.ArmaniParserVisitorException;

public class ASTFilename extends SimpleNode {
  public ASTFilename(int id) {
    super(id);
  }

  public ASTFilename(ArmaniParser p, int id) {
    super(p, id);
  }

/** Accept the visitor. **/
public Object jjtAccept(ArmaniParserVisitor visitor, Object data)
    throws ArmaniParserVisitorException {
  return visitor.visit(this, data);
  }
}
