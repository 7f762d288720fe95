/*
 * Holds a flag and an arbitrary value; setValue returns this so calls can chain.
 */
package cn.sybedor.cache;

public class Options {

    protected int flag = 0;
    protected Object value;

    private Options setFlag(int flag){
        this.flag = flag;
        return this;
    }
    public Options setValue(Object value){
        this.value = value;
        return this;
    }
}
