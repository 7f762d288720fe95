/*
 * Multipart body that keeps body parts in insertion order with a boundary and tracks the entity
 * owning the body. Entity.setBody calls setParent, which passes that entity to every part already
 * added. Parts added later get the current parent in addBodyPart, so every part has the
 * multipart's owner as its parent rather than the multipart itself. Both encodings start as
 * Encoding.EMPTY with empty names.
 */
package mime.entity;

import mime.encoding.Encoding;
import mime.encoding.EncodingUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 复合类型的Body
 */
public class Multipart implements Body
{   
    private List parts = new LinkedList();
    private Entity parent = null;
    private Encoding transferEncoding;
    private transient String transferEncodingName;
    private Encoding encoding;
    private transient String encodingName;
    private String boundary;

    public Multipart(String boundary)
    {
        transferEncoding = Encoding.EMPTY;
        transferEncodingName = "";
        encoding = Encoding.EMPTY;
        encodingName = "";
        this.boundary = boundary;
    }

    public void addBodyPart(BodyPart bodyPart)
    {
        if(bodyPart == null)
        {
            throw new IllegalArgumentException();
        } else
        {
            parts.add(bodyPart);
            // Before the multipart is attached to an entity, parent is null here, and the later
            // setParent call fills it in.
            bodyPart.setParent(parent);
            return;
        }
    }

    @Override
    public void setParent(Entity entity)
    {
        parent = entity;
        BodyPart bodyPart;
        for(Iterator iterator = parts.iterator(); iterator.hasNext(); bodyPart.setParent(entity))
            bodyPart = (BodyPart)iterator.next();

    }

    public Entity getParent()
    {
        return parent;
    }

    public List getBodyParts()
    {
        // Callers get a read-only view; adding must go through addBodyPart so the parent link is
        // kept.
        return Collections.unmodifiableList(parts);
    }

    Encoding getTransferEncoding()
    {
        return transferEncoding;
    }

    // transient字段反序列化后为null，此时重新计算
    public String getTransferEncodingName()
    {
        if(transferEncodingName == null)
            transferEncodingName = EncodingUtil.decode(transferEncoding);
        return transferEncodingName;
    }

    Encoding getEncoding()
    {
        return encoding;
    }

    public String getEncodingName()
    {
        if(encodingName == null)
            encodingName = EncodingUtil.decode(encoding);
        return encodingName;
    }
}
