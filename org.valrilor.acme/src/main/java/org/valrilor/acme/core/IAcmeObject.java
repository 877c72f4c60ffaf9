package org.valrilor.acme.core;

/**
 * The root of every object of an Acme model: elements, types, references, attachments and
 * bindings. Collections that hold model objects of mixed kinds are typed with it.
 */
public interface IAcmeObject {
}
