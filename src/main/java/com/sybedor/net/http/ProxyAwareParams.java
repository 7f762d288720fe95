/*
 * Layered HttpParams in which writes go to a private BasicHttpParams and reads fall back to the
 * wrapped originals. The caller's params are never written through this wrapper. For example,
 * setting a proxy stores it only in the private layer, while a timeout set only on the original is
 * still returned by getParameter.
 */
package com.sybedor.net.http;

import org.apache.http.params.AbstractHttpParams;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

class ProxyAwareParams extends AbstractHttpParams {

    final ProxyRoutePlanner eng;

    final private HttpParams proxyParams;

    final private HttpParams originalParams;

    /**
     * @param originalParams parameters consulted when no own value is set
     */
    public ProxyAwareParams(ProxyRoutePlanner eng, HttpParams originalParams) {
        super();
        this.eng = eng;
        this.originalParams = originalParams;
        this.proxyParams = new BasicHttpParams();
    }

    private ProxyAwareParams(ProxyRoutePlanner eng,
            HttpParams originalParams, HttpParams proxyParams) {
        super();
        this.eng = eng;
        this.originalParams = originalParams;
        this.proxyParams = proxyParams;
    }

    @Override
    public HttpParams copy() {
        // The copy gets its own duplicate of the private layer but shares the same originalParams
        // object.
        return new ProxyAwareParams(eng, originalParams, proxyParams.copy());
    }

    @Override
    public Object getParameter(String name) {
        // A value in the private layer hides the original one with the same name.
        Object ret = proxyParams.getParameter(name);
        if (ret == null)
            ret = originalParams.getParameter(name);
        return ret;
    }

    @Override
    public boolean removeParameter(String name) {
        // Tries the private layer first. Only when nothing was removed there is the original
        // asked, and any exception it throws counts as not removed.
        boolean ret = proxyParams.removeParameter(name);
        if(!ret){
            try{
                ret = originalParams.removeParameter(name);
            } catch (Exception e){}
        }
        return ret;
    }

    @Override
    public HttpParams setParameter(String name, Object value) {
        proxyParams.setParameter(name, value);
        return this;
    }

}
