/*
 * Base MIME entity holding a header, a body and a parent link; setBody also points the body back
 * at this entity.
 */
package mime.entity;

import mime.field.HeaderDecoder;

public abstract class Entity 
{
    private Header header = null;

    private Body body = null;

    private Entity parent = null;
    
    protected Entity()
    {
    }
    
    public void setBody(Body body)
    {
        // A body can be attached only once, and it must be non-null because its parent is set
        // right after.
        if(this.body != null)
            throw new IllegalStateException("body already set");
        this.body = body;
        body.setParent(this);
    }
    
    public void setParent(Entity entity)
    {
        this.parent = entity;
    }

    public void setHeader(Header header) 
    {
        this.header = header;
    }

    public Header getHeader()
    {
        return header;
    }

    public Body getBody() 
    {
        return body;
    }
    
    public String getEncoding()
    {
        // Needs the header to be set; its first Content-Transfer-Encoding field is interpreted by
        // HeaderDecoder.getEncoding.
        return HeaderDecoder.getEncoding((HeaderDecoder)getHeader().getFirstHeader("Content-Transfer-Encoding"));
    }
    
}
