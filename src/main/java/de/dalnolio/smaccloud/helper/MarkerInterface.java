/*
 * Declares no methods; a type implements it only to be tagged, and code can test for the tag with
 * instanceof.
 */
package de.dalnolio.smaccloud.helper;

public interface MarkerInterface {
}
