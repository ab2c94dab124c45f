/* Stand-in for the WebLogic client API: only the members that the com.eg helpers call. */
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface JRockitRuntimeMBean extends WebLogicMBean {
    long getTotalHeap();
    long getUsedHeap();
    long getFreeHeap();
    long getTotalNurserySize();
    long getTotalGarbageCollectionCount();
    long getTotalGarbageCollectionTime();
    double getJvmProcessorLoad();
}
