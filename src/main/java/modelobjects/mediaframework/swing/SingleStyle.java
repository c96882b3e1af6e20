package modelobjects.mediaframework.swing;

/**
 * The SingleStyle interface is implemented by objects that
 * can specify text that can be styled at one and only one
 * place in a document.  (That is, once the present style has
 * been established, it is not possible to mark a different
 * region of text with a different style.)
 */
public interface SingleStyle {

}
