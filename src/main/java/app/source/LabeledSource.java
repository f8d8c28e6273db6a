package app.source;

public interface LabeledSource extends Source {

    /** @return tag */
    String getTag();

}
