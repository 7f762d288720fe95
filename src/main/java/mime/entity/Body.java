/*
 * Content that is told through setParent which entity holds it.
 */
package mime.entity;

/**
 * The content of an entity.
 */
public interface Body {
    void setParent(Entity entity);
}
