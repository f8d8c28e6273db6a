/*
 * Kotlin annotated element that also exposes a string tag through getTag.
 */
package app.source;

import kotlin.reflect.KAnnotatedElement;

public interface LabeledSource extends KAnnotatedElement {

    /** @return tag */
    String getTag();

}
