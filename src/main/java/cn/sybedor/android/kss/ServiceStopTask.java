/*
 * Runnable that, when run, calls doTryStop on the service it holds.
 */
package cn.sybedor.android.kss;

class ServiceStopTask implements Runnable {
    final KssService service;
    
    ServiceStopTask(KssService service) {
        this.service = service;
    }
    
    @Override
    public void run() {
        service.doTryStop();
    }

}
