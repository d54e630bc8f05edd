package lifecycle;

/**
 * Something that follows its activity's lifecycle: paused, resumed and destroyed with it.
 */
public interface PausableView {

    void pause();

    void resume();

    void destroy();
}
