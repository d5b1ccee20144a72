/*
 * Keeps a set of cloud cases ordered so that each case follows the case named by its prior case
 * ID, and folds per-subcase progress values into one overall percentage. Adding cases sets this
 * object as their parent multicase and then calls rearrangeList, which rebuilds both the ordered
 * case list and the parallel ID list. Progress reported through updateSubProcessStatus is
 * averaged, passed to the single listener, and shown on a progress bar that shares pbModel. The
 * ordering and list mutators synchronize on this instance, while the getters read the current list
 * reference without locking.
 */
package sellemex.types;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import sellemex.cloud.CloudChangeEvent;
import sellemex.cloud.CloudChangeListener;

import romexis_lib_resource.types.CPatient;

public class CCloudMultiCase {
	/**
	 * Stays null until the first rearrangeList call, so a multicase built empty or from a null
	 * argument has no ID list.
	 */
	ArrayList<String> caseListIDsArranged; // arrange cases with priorCaseIDs..
	ArrayList<CCloudCase> casesArranged;
	boolean isBeingBuilt = false;
	
	transient int progress = 0;
	final DefaultBoundedRangeModel pbModel = new DefaultBoundedRangeModel();
	JProgressBar progressBar;
	Dimension progBarSize = new Dimension(400, 14);
	/**
	 * Keyed by subcase ID, so a repeated report for the same subcase replaces its earlier value
	 * instead of adding to the average.
	 */
	HashMap<String,Integer> subProgressList = new HashMap<String,Integer>(); // list of subcase process latest statuses..

	public JProgressBar getProgressBar(){
		return this.progressBar;
	}
	
	/** Creates a new instance of CCloudMultiCase */
    public CCloudMultiCase() {
    	init();
    }
    
    public CCloudMultiCase(CCloudCase firstCaseObj) {
    	init();
    	if(firstCaseObj != null){
        	addCaseToArrangedList(firstCaseObj);
    	}
    }
    
    public CCloudMultiCase(ArrayList<CCloudCase> cloudCases) {
    	init();
    	if(cloudCases != null){
        	addCasesToArrangedList(cloudCases);
    	}
    }
    
    private void init(){
        casesArranged = new ArrayList<CCloudCase>();
		// The bar is bound to pbModel, so progress updates set the model value and never touch the
		// bar directly.
		this.progressBar = new JProgressBar(pbModel);
		if(this.progressBar != null){
        	this.progressBar.setMaximumSize(progBarSize);
        	this.progressBar.setStringPainted(true);
		}
		subProgressList = new HashMap<String,Integer>();
    }
    
    public boolean isBeingBuilt() {
		return isBeingBuilt;
	}
    
    public void setBeingBuilt(boolean isBeingBuilt) {
		this.isBeingBuilt = isBeingBuilt;
	}
    
    /**
     * The old list is dropped before adding, so only the given cases remain; cloudCases must not
     * be null, since the loop in addCasesToArrangedList iterates it directly.
     */
    public void resetCasesToMapAndLUT(ArrayList<CCloudCase> cloudCases){
        casesArranged = new ArrayList<CCloudCase>();
    	addCasesToArrangedList(cloudCases);
    }
    
    public synchronized void addCasesToArrangedList(ArrayList<CCloudCase> cloudCases) {
    	for(CCloudCase cloudCase : cloudCases){
    		if(cloudCase == null){
    			continue;
    		}
        	// A case already present is not added twice, but it still gets its parent set and the
        	// list is still reordered.
        	if(!casesArranged.contains(cloudCase)){
        		casesArranged.add(cloudCase);
        	}
        	cloudCase.setParentMultiCase(this);
    	}
    	rearrangeList();
	}
    
    public int getProgress(){
    	return progress;
    }
        
    public synchronized void addCaseToArrangedList(CCloudCase cloudCase) {
    	if(cloudCase == null){
    		return;
    	}
    	if(!casesArranged.contains(cloudCase)){
    		casesArranged.add(cloudCase);
    	}
    	cloudCase.setParentMultiCase(this);
    	rearrangeList();
	}
    
    // rearrange cases in correct order based on case prior case ID list
    private void rearrangeList() {
        // Builds the new order from a snapshot, so casesArranged and caseListIDsArranged are
        // replaced and rebuilt together.
        synchronized(this){
        	
        	ArrayList<CCloudCase> casesTemp = new ArrayList<CCloudCase>(casesArranged);
        	
            this.caseListIDsArranged = new ArrayList<String>();
            casesArranged = new ArrayList<CCloudCase>();
        	
        	ArrayList<String> newCloudCasesIDs = new ArrayList<String>();
        	ArrayList<CCloudCase> newCloudCases = new ArrayList<CCloudCase>();
        	
        	ArrayList<CCloudCase> remainingCases = new ArrayList<CCloudCase>();
        	
        	int i = 0;
        	// Caps the passes at n squared; with zero cases the do loop still runs once, and with
        	// one case exactly one pass is made.
        	int maxLoops = casesTemp.size() * casesTemp.size();
        	
        	// let's just loop over cases over and over...
        	do{
        		remainingCases = new ArrayList<CCloudCase>();
            	for(CCloudCase caseObj : casesTemp){
            		String caseId = caseObj.getCaseId();
            		String priorCaseId = caseObj.getPriorCaseId();
            		// Only the first root case goes into the main list; later roots collect in
            		// newCloudCases and are moved in front of it after the loop. For roots A then
            		// D the result is D, A.
            		if(priorCaseId == null || priorCaseId.isEmpty() || caseId == null || caseId.isEmpty()){
            			// no prior case id, then just add it to the top..
            			if(this.caseListIDsArranged.isEmpty()){
                            this.caseListIDsArranged.add(caseId);
                            casesArranged.add(caseObj);
            			}
            			else{
                			newCloudCasesIDs.add(caseId);
                			newCloudCases.add(caseObj);
            			}
            			continue;
                	}
                	// Inserts right after the prior case, so two cases with the same prior end up
                	// with the later one nearer the prior.
                	if(this.caseListIDsArranged.contains(priorCaseId)){
                		int priorIdIndex = this.caseListIDsArranged.indexOf(priorCaseId);
                        this.caseListIDsArranged.add(priorIdIndex + 1, caseId);
                        casesArranged.add(priorIdIndex + 1, caseObj);
                	}
                	else if(newCloudCasesIDs.contains(priorCaseId)){
                		int priorIdIndex = newCloudCasesIDs.indexOf(priorCaseId);
                		newCloudCasesIDs.add(priorIdIndex + 1, caseId);
                		newCloudCases.add(priorIdIndex + 1, caseObj);
                	}
                	// not arranged yet, can be that comes later in the casesArranged list..
                	else{
                		remainingCases.add(caseObj);
                	}
            	}
            	// Cases whose prior is not placed yet are retried in the next pass. For input
            	// C(prior B), B(prior A), A the passes place A, then B, then C, ending as A, B, C.
            	casesTemp = remainingCases;
            	i++;
        	}while(remainingCases.size() > 0 && i < maxLoops);
        	
    		// Roots found after the first, and the chains hanging from them, go in front of the
    		// main list.
    		if(newCloudCasesIDs != null && !newCloudCasesIDs.isEmpty()){
    			newCloudCasesIDs.addAll(caseListIDsArranged);
    			newCloudCases.addAll(casesArranged);
    			this.caseListIDsArranged = newCloudCasesIDs;
    			casesArranged = newCloudCases;
    		}
    		
        	// cases whose prior case is not present are appended at the end
        	if(remainingCases != null && !remainingCases.isEmpty()){
        		System.out.println("WARNING: multicase contains case elements that have prior case id reference to non-present case...");
            	for(CCloudCase caseObj : remainingCases){
            		String caseId = caseObj.getCaseId();
                	if(caseId != null && !caseId.isEmpty()){
                    	this.caseListIDsArranged.add(caseId);
                	}
        			casesArranged.add(caseObj);
            	}
        	}
        }
    }

	/**
	 * Returns a shallow copy, so callers can change the returned list without changing this
	 * multicase.
	 */
	public ArrayList<CCloudCase> getSubCases(){
    	ArrayList<CCloudCase> returnList = new ArrayList<CCloudCase>();
    	if(casesArranged != null){
            for(CCloudCase caseObj : casesArranged){
            	returnList.add(caseObj);
            }
    	}
    	return returnList;
    }
    
    public CCloudCase getFirstSubCase(){
    	if(casesArranged != null && casesArranged.size() > 0){
        	return casesArranged.get(0);
    	}
    	return null;
    }

    public CCloudCase getLatestSubCase(){
    	if(casesArranged != null && casesArranged.size() > 0){
    		return casesArranged.get(casesArranged.size()-1);
    	}
    	return null;
    }
    
    public ArrayList<CCloudCase> getOrderedCaseList(boolean reversed) {
    	if(casesArranged == null){
    		System.out.println("MultiCase: cannot return ordered Cloud case list. Can be that case is still initializing: "+this.isBeingBuilt);
    		return null;
    	}
    	// The reversed list skips null entries, but the unreversed copy keeps whatever
    	// casesArranged holds.
    	if(reversed){
        	ArrayList<CCloudCase> orderedCaseList = new ArrayList<CCloudCase>();
            for(CCloudCase caseObj : casesArranged){
            	if(caseObj != null){
                	orderedCaseList.add(0,caseObj);
            	}
            }
    		return orderedCaseList;
    	}
    	return new ArrayList<CCloudCase>(casesArranged);
	}
    
    public int getSubCasesAmount() {
    	if(casesArranged != null && !casesArranged.isEmpty()){
    		return casesArranged.size();
    	}
    	return 0;
	}
    
    /**
     * Returns the patient of the earliest case in arranged order that has one, or null if none
     * does.
     */
    public CPatient getCPatient(){
    	CPatient cpatient = null;
    	if(casesArranged != null && !casesArranged.isEmpty()){
            for(CCloudCase caseObj : casesArranged){
            	if(caseObj.getCPatient() != null){
            		cpatient = caseObj.getCPatient();
            		break;
            	}
            }    		
    	}
    	return cpatient;
    }
    
    public ArrayList<String> getAllSubCaseIds(){
    	// Returns the live internal list rather than a copy, and it is null until cases have been
    	// arranged.
    	return this.caseListIDsArranged;
    }
    
    public void updateSubProcessStatus(String subCaseId, int subProcess){
    	subProgressList.put(subCaseId,subProcess);
    	updateOverallProcess();
    }
    
    private int m_overallProgressMean = 0;
	/**
	 * Averages with integer division over every subcase ever reported. For example, 50 and 75 give
	 * 125/2 = 62. Listeners and the bar are only updated when this mean differs from the previous
	 * one.
	 */
	private void updateOverallProcess() {
		int overAllProgressPrevious = m_overallProgressMean;
		m_overallProgressMean = 0;
    	
    	int concurrentProcesses = 0;
    	if(subProgressList != null && !subProgressList.isEmpty()){
        	int processSum = 0;
        	for (int subProcess: subProgressList.values()) {
        	    processSum += subProcess;
        	}
        	concurrentProcesses = subProgressList.keySet().size();
        	m_overallProgressMean = (processSum/concurrentProcesses);
    	}
    	
    	if(m_overallProgressMean != overAllProgressPrevious){
    		updateProcessToListeners(m_overallProgressMean);
    		
    		if(this.progressBar != null){
            	// The model is set on the Swing event thread; the runnable reads the field when it
            	// runs, so it may show a newer mean than the one that triggered it.
            	SwingUtilities.invokeLater(new Runnable() {
            		@Override
            		public void run() {
            			pbModel.setValue(m_overallProgressMean);
            		}
            	});
    		}
    	}
	}

	// cases listener..
	private CloudChangeListener m_listener = null;
	public void setListener(CloudChangeListener listener) {
		m_listener = listener;
	}
	
	private void updateProcessToListeners(int iProgress) {
        // Stores the value that getProgress later returns, even when no listener is set.
        progress = iProgress;
        CloudChangeEvent changeEvent = new CloudChangeEvent(this, 6, progress);
        if (m_listener != null){
        	m_listener.cloudChangeActionPerformed(changeEvent);
        }
	}

    @Override
    public String toString() {
    	// Named after the last case in arranged order, which is the end of the prior-case chain.
    	CCloudCase latestCase = getLatestSubCase();
    	if(latestCase != null){
    		return latestCase.toString();
    	}
    	return "No name";
    }
	
    public void tearDownImageData() {
		if(this.casesArranged != null){
            for(CCloudCase caseObj : this.casesArranged){
            	if(caseObj != null){
            		caseObj.tearDownImageData();
            	}
            }
		}
	}
}
