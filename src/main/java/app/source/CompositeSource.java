package app.source;

import function.Function;

public interface CompositeSource extends InvocableSource, Function {

}
