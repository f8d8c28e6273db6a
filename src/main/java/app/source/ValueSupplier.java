package app.source;

import lambda.Producer;

public interface ValueSupplier extends ValueSource, Producer {

    Object get();

}
