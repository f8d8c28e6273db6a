/*
 * Combines LabeledSource's tag with Kotlin's Function type and declares no members of its own.
 */
package app.source;

import kotlin.Function;

public interface CompositeSource extends LabeledSource, Function {

}
