/*
 * Callbacks a case list uses to mark a case chain's row selected, open its case view, or queue a
 * view load.
 */
package belsatec.cloud;

import sellemex.types.CloudMultiCaseChain;

public interface ICloudManagementTabPanel 
{
    public abstract void setCaseRowSelected(CloudMultiCaseChain multiCloudCaseChain);
    public abstract void openCaseView(CloudMultiCaseChain multiCaseChain, boolean isWSIS);
    public abstract void addCaseViewThreadToQueue(CloudMultiCaseChain multiCase, int selectedRow);
}
