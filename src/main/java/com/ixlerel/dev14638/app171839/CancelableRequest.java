/*
 * Marker type that adds no members to the cancel contract it inherits.
 */
package com.ixlerel.dev14638.app171839;

public interface CancelableRequest extends Cancelable {

}
