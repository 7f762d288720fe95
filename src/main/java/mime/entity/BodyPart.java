package mime.entity;

/**
 * One part of a Multipart.
 */
public class BodyPart extends Entity {
}
