package org.valrilor.armani.visitor;

/**
 * Thrown by a walk over the Armani parse tree (every jjtAccept and visit method may throw it) when
 * the walk cannot go on.
 */
public class ArmaniParserVisitorException extends Exception {
}
