/*
 * Keeps a client-side mirror of the cloud case list for a remote cloud services connection, and
 * forwards every other call straight to that connection. parseCloudCases pulls the server's case
 * list and merges each entry into a map keyed by case id through parseCloudCase.
 * recreateCaselistCaches then regroups that map into multicases and multicase chains, plus a
 * lookup table from case id to chain. Registered caselist workers are told about changes from
 * short-lived threads. setAuthenticated swaps the connection when the user changes, and moves the
 * workers to the new one. Remote failures are printed and turned into null, false, 0 or a negative
 * code.
 */
package belsatec.cloud;

import java.io.File;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;

import ralradex.cloud.CloudConstants;
import ralradex.cloud.CloudResponseCarrier;
import ralradex.cloud.ICloudCaselistWorker;
import ralradex.stream.SerializableRmiInputStream;
import ralradex.tools.CloudCaseParams;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.ITransferInfo;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.cloud.CloudAccountInfo;
import sellemex.cloud.CloudChangeListener;
import sellemex.cloud.CloudContact;
import sellemex.iserver.ICloudConnectionProxy;
import sellemex.iserver.ICloudServices;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CloudMultiCaseChain;
import sellemex.types.SerializableCloudCaseList;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Person;

public class CloudServicesProxyFacade implements Serializable{

	/**
	 * Application context; initCloudConnections reads the current user from it, and it is handed
	 * to the login dialog.
	 */
	IRxApplication m_App;
	private ICloudConnectionProxy m_CloudConnectionProxy;
	/**
	 * Per-user cloud services connection. It is replaced by setAuthenticated whenever the proxy
	 * hands back a different object for the user, so the forwarding methods always call whichever
	 * connection was set last.
	 */
	private ICloudServices m_CloudServices;
	/**
	 * Last list fetched from the server. getCloudCasesBaseList serves it again unless it is null
	 * or empty.
	 */
	SerializableCloudCaseList m_serverCloudCaseList = null;
	/**
	 * Local cases keyed by case id (see addCaseToMapAndLUT). Iteration over it is done inside
	 * synchronized blocks on the map itself, because the synchronized wrapper does not lock
	 * iterators.
	 */
	Map<String, CCloudCase> m_cloudCasesList;
	/**
	 * Maps each sub case id to the chain that contains it. It is rebuilt from scratch by
	 * recreateCaselistCaches and read by getCloudCaseChain.
	 */
	HashMap<String, CloudMultiCaseChain> m_multiCaseChainsLUT;
	ArrayList<CloudMultiCaseChain> m_multiCaseChainList;
	CloudMultiCaseChain m_activeMultiCaseChain;
	/**
	 * Workers wrapping the change listeners. They are kept here so they can be re-registered on a
	 * new connection, and any worker whose callback throws is dropped.
	 */
	volatile ArrayList<ICloudCaselistWorker> m_caseListWorkers;
	ICloudTileOwner m_cloudTileOwner;
	
	public static final HashMap<Integer, String> STATUS_LABELS_MAP = new HashMap<Integer, String>();
	
	/**
	 * Only the service lookup can throw here. The maps and the worker list are created before it,
	 * so they exist even when the lookup fails and m_CloudServices stays null.
	 */
	public CloudServicesProxyFacade(IRxApplication app,
			ICloudConnectionProxy cloudConnectionProxy) {
		// Failures are printed and swallowed. Fields set after the failing call stay null.
		try {
			m_cloudCasesList = Collections.synchronizedMap(new HashMap<String, CCloudCase>());
			m_serverCloudCaseList = null;
			m_App=app;
			m_CloudConnectionProxy=cloudConnectionProxy;
			m_caseListWorkers = new ArrayList<>();
			m_CloudServices=cloudConnectionProxy.getCloudServices();
		} catch (RemoteException e) {
			e.printStackTrace(System.out);
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}

	}

	/**
	 * Initialize connection. Log in (or check the cloud keys when already authenticated) and update cloud cases.
	 */
	public boolean initCloudConnections(boolean showLoginDlg) {
		System.out.println("initCloudConnections");
		CUser currentUser = m_App.getCurrentUser();
		boolean loginAndKeysOk = true;

		if( !isAuthenticated(currentUser.getCPerson().getCloudUserName()) )
		{
			CloudLoginDlg cloudLogin = new CloudLoginDlg(m_App, currentUser, ResBase.L_CLOUD_LOGIN, true);
			cloudLogin.showLoginDlg(showLoginDlg);
			cloudLogin.connectCloud();
			loginAndKeysOk = cloudLogin.isConnectionOk();
			cloudLogin.setVisible(false);
		}
		else{	
			CloudLoginDlg cloudLogin = new CloudLoginDlg(m_App, currentUser,
					ResBase.L_CLOUD_LOGIN, true);
			cloudLogin.showLoginDlg(showLoginDlg);
			loginAndKeysOk = cloudLogin.checkCloudKeys();
			cloudLogin.setVisible(false);
		}
		if(loginAndKeysOk)
		{
			updateCloudCases();
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Synchronized on this facade, so it cannot run at the same time as parseCloudCase or
	 * addSentCaseOnThisClient. Each server entry goes through parseCloudCase without a cache
	 * rebuild, and the caches are rebuilt once in finally, so they reflect every case parsed
	 * before any exception.
	 */
	public synchronized void parseCloudCases()
	{
		// CASE LIST LOOP START
		System.out.println("parseCloudCases: fetch server lists...");

		// The server's list is fetched anew: a kept copy would set back the statuses that changed since.
		m_serverCloudCaseList = null;
		SerializableCloudCaseList baseCaseObjs = getCloudCasesBaseList();
		if(baseCaseObjs==null || baseCaseObjs.isEmpty())
		{
			RxLogWriter.writeLogMsg("No Cloud case base list were available on server...");
			return;
		}
		else
		{
			System.out.println("parseCloudCases ... "+baseCaseObjs.size());
		}

		//Replace the case list obj only if necessary to prevent method execution before attaching tracking listener
		if(m_cloudCasesList==null)
		{
			m_cloudCasesList = Collections.synchronizedMap(new HashMap<String, CCloudCase>());
		}
		//Build CCloudCase list from CCloudCaseBase objects
		boolean ul_or_dl_in_progress = false;
		try{
			for(int i=0; i<baseCaseObjs.size(); i++)
			{
				CCloudCaseBase baseCaseObj = baseCaseObjs.get(i);
				parseCloudCase(baseCaseObj,false);

			}
		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("Exception C "+e.getClass()+" occurred while reading case infos.");
			e.printStackTrace(System.out);
		}
		finally{
			// The return value reports whether any case is at status 22 or 26. It decides below
			// whether the workers get a direct table update or only the tile is refreshed.
			ul_or_dl_in_progress = recreateCaselistCaches();
		}
		if(m_cloudCasesList.isEmpty())
		{
			System.out.println("(DEBUG) cloud case list empty!!!");
		}

		// Update client UI after changes to casesList (update won't happen on client after single parse)
		if(ul_or_dl_in_progress)
		{
			addSentCaseOnThisClientActor();
		}
		else{
			refreshCloudTileowner();
		}
		System.out.println("parseCloudCases DONE");
	}

	public void refreshCloudTileowner() {
		if(m_cloudTileOwner!=null)
		{
			m_cloudTileOwner.refreshCloudTile();
		}
	}

	/**
	 * Looks up the existing case by file name, not by id. A known case gets the server values, and
	 * its status text is derived again; an unknown one is built with the shared status labels. It
	 * returns true for any case that was not yet in the map, even an obsolete one, which is not
	 * added. Cases at status 21, 22 or 26 are attached to their running transfer first, so
	 * progress reaches the local object.
	 */
	public synchronized boolean parseCloudCase(CCloudCaseBase baseCaseObj,boolean rearrangeLUT) {
		CCloudCase cCase = getCloudCaseListObj(baseCaseObj.getFileName());
		boolean isNewCase = false;
		if(cCase!=null)
		{
			//Update the values of the existing case
			cCase.setValues(baseCaseObj);
			cCase.deriveStatusText();
		}
		else
		{
			isNewCase = true;
			cCase = new CCloudCase(baseCaseObj,CloudServicesProxyFacade.STATUS_LABELS_MAP);
		}
		if(!cCase.isCaseObsolete())
		{
			// 22 = upload in progress, 21 = case created
			if(cCase.getInternalStatus()==22
			|| cCase.getInternalStatus()==21)
			{
				boolean isHooked = false;
				if(!cCase.isListeningTransfer())
				{
					if(hookListenerToUpload(cCase)) {
						System.out.println("Added to list and hooked to upload... "+cCase.getFileName());
						isHooked = true;
					}
				}
				else{
					System.out.println("WAS already hooked to upload... "+cCase.getFileName());
					isHooked = true;
				}
				//Must be set here, otherwise data appears as lost when list locals are rearranged
				if(isHooked && cCase.getInternalStatus()==21)
				{
					cCase.setInternalStatus(22);
				}
			}
			// 26 = download in progress
			else if (cCase.getInternalStatus()==26) 
			{
				if(!cCase.isListeningTransfer())
				{
					if(hookListenerToDownload(cCase)) {
						System.out.println("Hooked to a download... "+cCase.getFileName());
					}
				}
			}
			if(isNewCase)
			{
				// Locking the map keeps the insertion and the scheduled UI update together against
				// the rebuild in recreateCaselistCaches, which locks the same map.
				synchronized (m_cloudCasesList) {
					addCaseToMapAndLUT(cCase,rearrangeLUT);
					addSentCaseOnThisClient(cCase);	//Update client UI after changes to casesList
				}
			}
		}
		return isNewCase;
	}
	
	
	/**
	 * Stores the case under its case id, replacing any entry with the same id. A null case is
	 * ignored. With rearrangeLUT false, the chains and lookup table stay stale until the next
	 * rebuild.
	 */
	private void addCaseToMapAndLUT(CCloudCase cloudCase, boolean rearrangeLUT)
	{
		if(cloudCase==null) return;
		String caseId = cloudCase.getCaseId();
		m_cloudCasesList.put(caseId, cloudCase);
		if(rearrangeLUT) recreateCaselistCaches();
	}

	/**
	 * Recreate MultiCase item lookup table (LUT)
	 */
	private boolean recreateCaselistCaches() {
		boolean ul_or_dl_in_progress = false;
		//Refresh cache cases
		//Sort cases by same exam relation
		m_multiCaseChainsLUT = new HashMap<>();
		m_multiCaseChainList = new ArrayList<>();
		List<CCloudCase> mainCases = new ArrayList<CCloudCase>();
		HashMap<String, CCloudCase> allSubCases = new HashMap<String, CCloudCase>();
		synchronized (m_cloudCasesList) {
			for(String caseId : m_cloudCasesList.keySet())
			{
				CCloudCase caseObj = m_cloudCasesList.get(caseId);
				// Master cases always start a multicase, even when they name a prior case. Their
				// prior id is used only at the chain level below.
				if(caseObj.isMasterCase())
				{
					mainCases.add(caseObj);
				}
				else{
					if(caseObj.getPriorCaseId()==null || caseObj.getPriorCaseId().isEmpty()) {
						mainCases.add(caseObj);
					}
					else if(allSubCases.containsKey(caseObj.getPriorCaseId())){
						System.out.println("Exception: duplicate priorcase id entry found, this case: "+caseObj.getCaseId());
						mainCases.add(caseObj);
					}
					else allSubCases.put(caseObj.getPriorCaseId(), caseObj);
				}
				// 22 = upload in progress, 26 = download in progress
				if(caseObj.getInternalStatus() == 22
				|| caseObj.getInternalStatus() == 26) {
					ul_or_dl_in_progress=true;
					System.out.println("UL / DL in progress -> refresh list with new objects");
				}
			}
		}
		List<CCloudMultiCase> mainMultiCases = new ArrayList<>();
		HashMap<String, CCloudMultiCase> allSubMultiCases = new HashMap<String, CCloudMultiCase>();
		for(CCloudCase mainCase : mainCases)
		{
			ArrayList<CCloudCase> multiCaseObjs = fetchMulticasePartsRecursively(mainCase, allSubCases);
			CCloudMultiCase newMultiCase = new CCloudMultiCase(multiCaseObjs);
			// The chain link uses the first case's prior id. For a multicase started by a master
			// case, this is where that master's prior id is used.
			String multiCasePriorId = newMultiCase.getFirstSubCase().getPriorCaseId();
			if(multiCasePriorId==null || multiCasePriorId.isEmpty()) {
				mainMultiCases.add(newMultiCase);
			}
			else if(allSubMultiCases.containsKey(multiCasePriorId)){
				System.out.println("Exception: duplicate priorcase id entry found, this maincase: "+newMultiCase.getFirstSubCase().getCaseId());
				mainMultiCases.add(newMultiCase);
			}
			else allSubMultiCases.put(multiCasePriorId, newMultiCase);
		}
		for(CCloudMultiCase mainMultiCase : mainMultiCases)
		{
			ArrayList<CCloudMultiCase> multiCaseChainObjs = fetchMulticaseChainPartsRecursively(mainMultiCase, allSubMultiCases);
			CloudMultiCaseChain newMultiCaseChain = new CloudMultiCaseChain(multiCaseChainObjs);
			//Store multicases to lookup table by sub case id
			for(CCloudMultiCase subMultiCase : multiCaseChainObjs)
			{
				for(CCloudCase subCase : subMultiCase.getSubCases())
				{
					// Cases without an id get no lookup entry, although they still belong to the
					// chain.
					if(subCase.getCaseId()!=null && !subCase.getCaseId().isEmpty()) {
						m_multiCaseChainsLUT.put(subCase.getCaseId(), newMultiCaseChain);
					}
				}
			}
			m_multiCaseChainList.add(newMultiCaseChain);
		}
		return ul_or_dl_in_progress;
	}

	/**
	 * Fetch all case parts of the multi cases (listen which cases have subcases and collect subcase objects in chain from oldest to newest)
	 * @param mainCase starting case from which subcases are listed
	 * @param allSubCases hashmap of all objects possibly belonging to the multiCase (nested multicases)
	 * @return list of all subcase objects that belong to the same multicase from starting case (first to last)
	 */
	private ArrayList<CCloudCase> fetchMulticasePartsRecursively(CCloudCase mainCase,HashMap<String, CCloudCase> allSubCases) 
	{
		ArrayList<CCloudCase> subCasesFromFirstToLast = new ArrayList<>();
		subCasesFromFirstToLast.add(mainCase);
		CCloudCase nextCaseObj = allSubCases.get(mainCase.getCaseId());
		if(nextCaseObj!=null) {
			subCasesFromFirstToLast.addAll(fetchMulticasePartsRecursively(nextCaseObj,allSubCases));
		}
		return subCasesFromFirstToLast;
	}
	private ArrayList<CCloudMultiCase> fetchMulticaseChainPartsRecursively(CCloudMultiCase priorCase,HashMap<String, CCloudMultiCase> allSubMultiCases) 
	{
		ArrayList<CCloudMultiCase> subCasesFromFirstToLast = new ArrayList<>();
		subCasesFromFirstToLast.add(priorCase);
		// Links by the latest sub case, so a following multicase attaches after the last case of
		// this one. The map for this step is keyed by the first case's prior id.
		CCloudMultiCase nextCaseObj = allSubMultiCases.get(priorCase.getLatestSubCase().getCaseId());
		if(nextCaseObj!=null) {
			subCasesFromFirstToLast.addAll(fetchMulticaseChainPartsRecursively(nextCaseObj,allSubMultiCases));
		}
		return subCasesFromFirstToLast;
	}

	/**
	 * Count of UI update requests that arrived while the delayed update thread is pending. It is
	 * read and written only under this facade's monitor.
	 */
	int m_updateWaiting=0;
	/**
	 * Delay the update thread waits before each notification, so a burst of additions ends in one
	 * table update.
	 */
	long SLEEP_BEFORE_UPD = 2000;//milliseconds
	static {
		STATUS_LABELS_MAP.put(CloudConstants.ISTATUS_UPDATING_STATUS,ResBase.L_UPDATING_STATUS+"...");
		STATUS_LABELS_MAP.put(21,ResBase.L_CASE_CREATED);	
		STATUS_LABELS_MAP.put(22,ResBase.L_UPLOAD_IN_PROGRESS);
		STATUS_LABELS_MAP.put(23,ResBase.L_UPLOADED);
		STATUS_LABELS_MAP.put(24,ResBase.L_UPLOAD_FAILED);
		STATUS_LABELS_MAP.put(25,ResBase.L_DOWNLOADABLE);
		STATUS_LABELS_MAP.put(26,ResBase.L_DOWNLOAD_IN_PROGRESS);
		STATUS_LABELS_MAP.put(27,ResBase.L_DOWNLOAD_FAILED);
		STATUS_LABELS_MAP.put(28,ResBase.L_DOWNLOADED);
		STATUS_LABELS_MAP.put(29,ResBase.L_READY_TO_IMPORT+" - "+ResBase.L_NEW);
		STATUS_LABELS_MAP.put(30,ResBase.L_IMPORTING_DATA+"...");
		STATUS_LABELS_MAP.put(31,ResBase.L_READY_TO_OPEN);
		STATUS_LABELS_MAP.put(32,ResBase.L_READY_TO_OPEN+" - "+ResBase.L_DELETED_IN_CLOUD);
		STATUS_LABELS_MAP.put(33,ResBase.L_DELETED_IN_CLOUD);
		STATUS_LABELS_MAP.put(34,ResBase.L_OBSOLETE);
		STATUS_LABELS_MAP.put(35,ResBase.L_UPLOAD_FAILED+" - "+ResBase.L_WAITING_FOR_RETRY);
		STATUS_LABELS_MAP.put(36,ResBase.L_DOWNLOADED_BY_RECEIVER);
		STATUS_LABELS_MAP.put(37,ResBase.L_UPLOADED+" - "+ResBase.L_DELETED_IN_CLOUD);

		
	}
	
	/**
	 * Coalesces table updates. The first call sets the counter to 1 and starts a thread. Calls
	 * made while the counter is nonzero only increment it. The thread sleeps 2000 ms, resets the
	 * counter, calls the workers, and runs again if new requests came in during that call.
	 * Example: three additions within two seconds give one update.
	 */
	public synchronized void addSentCaseOnThisClient(final CCloudCase cCaseBase)
	{
		if(m_updateWaiting==0) 
		{
			m_updateWaiting=1;
			Thread updThread = new Thread()
			{
				public void run(){
					System.out.println("Cloud CSPF: add cases to client Thread starting...");
					boolean again = true;
					while(again)
					{
						try {
							Thread.sleep(SLEEP_BEFORE_UPD);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						RxLogWriter.writeLogMsg("Cloud CSPF: add cases to client Thread continuing after delay... "+m_updateWaiting);
						synchronized (CloudServicesProxyFacade.this) {
							m_updateWaiting=0;
						}
						addSentCaseOnThisClientActor();
						synchronized (CloudServicesProxyFacade.this) {
							again = m_updateWaiting>0;
						}
					}
					System.out.println("Cloud CSPF: add cases to client Thread ending... "+m_updateWaiting);
				}
			};
			updThread.start();
		}
		else{
			m_updateWaiting++;
		}
	}
	
	/**
	 * Runs on the caller's thread while holding the worker list lock, so a slow worker blocks
	 * other notifications and any change to the list.
	 */
	private void addSentCaseOnThisClientActor() {
		synchronized (m_caseListWorkers) {
			for (Iterator<ICloudCaselistWorker> listenerIterator = m_caseListWorkers.iterator(); listenerIterator.hasNext();)
			{
				ICloudCaselistWorker listWorker = listenerIterator.next();
				try {
					listWorker.updateCloudCasesTableAddOne();
				} catch (Exception e) {
					e.printStackTrace(System.out);
					listenerIterator.remove();
				}	
			}
		}
	
	}

	/**
	 * Asks every worker to reload the whole case list on a background thread, so the caller does
	 * not wait for the remote callbacks.
	 */
	private void updateCasesListOnThisClient() {
		Thread syncCaseToLocalListThread = new Thread()
		{
			public void run(){
				synchronized (m_caseListWorkers) {
					for (Iterator<ICloudCaselistWorker> listenerIterator = m_caseListWorkers.iterator(); listenerIterator.hasNext();)
					{
						ICloudCaselistWorker listWorker = listenerIterator.next();
						try {
							listWorker.updateCloudCases();
						} catch (Exception e) {
							e.printStackTrace(System.out);
							listenerIterator.remove();
						}	
					}
				}
			}
		};
		syncCaseToLocalListThread.start();
	}

	/**
	 * Used when the user changes, so that views of the previous user's cases get closed. Failing
	 * workers are removed in the same way as in the other notifiers.
	 */
	private void closeOpenCasesOnThisClient()
	{
		Thread syncCaseToLocalListThread = new Thread()
		{
			public void run(){
				synchronized (m_caseListWorkers) {
					for (Iterator<ICloudCaselistWorker> listenerIterator = m_caseListWorkers.iterator(); listenerIterator.hasNext();)
					{
						ICloudCaselistWorker listWorker = listenerIterator.next();
						try {
							listWorker.closeOpenCloudCases();
						} catch (Exception e) {
							e.printStackTrace(System.out);
							listenerIterator.remove();
						}	
					}
				}
			}
		};
		syncCaseToLocalListThread.start();
	}
	
	/**
	 * Add a case to the local case list and to the server case list
	 * @param caseObj
	 */
	public void addToCloudCasesList(CCloudCase caseObj) {
		addCaseToMapAndLUT(caseObj,true);
		addSentCaseOnThisClient(caseObj);	//Update client UI after changes to casesList
		try {
			
			// Only a CCloudCaseBase copy of the values is sent to the server.
			CCloudCaseBase newCase= new CCloudCaseBase();
			newCase.setValues(caseObj);
			m_CloudServices.addToCloudCasesList(newCase);
			addCaseImagesToCache(caseObj);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the live list built by the last rebuild, or null before the first one.
	 */
	public List<CloudMultiCaseChain> getCloudMultiCaseChains() {
		return m_multiCaseChainList;
	}
	/**
	 * Fetch CCloudCase object from cloudCasesList with the filename argument
	 * @param filename
	 * @return CCloudCase object
	 */
	public CCloudCase getCloudCaseListObj(String filename) {
		synchronized (m_cloudCasesList) {
			for(Iterator iterator = m_cloudCasesList.values().iterator(); iterator.hasNext();) 
			{
				CCloudCase cloudCaseObj = (CCloudCase) iterator.next();
				if(cloudCaseObj.getFileName().equalsIgnoreCase(filename))
				{
					return cloudCaseObj;
				}
			}
			return null;
		}
	}	
	/**
	 * Fetch CCloudCaseBase object from cloudCasesList with the filename argument
	 * @param filename
	 * @return CCloudCaseBase object
	 */
	public CCloudCaseBase getCloudCaseListServerObj(String filename) {
		try {
			// Asks the server on each call; the local list is neither read nor changed.
			return m_CloudServices.getCloudCaseListObj(filename);//returns from the server (client object is still in case list)
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Set user to be authenticated on cloud services in a background thread
	 * @param currentUser
	 */
	public void setAuthenticated(CUser currentUser) {
		if (currentUser == null) return;
		try{
			String cloudUser, password, passwordEnc, privKey, publicKey;
			CPerson currentPerson = currentUser.getCPerson();
			CloudResponseCarrier response = null;

			if (currentPerson != null) {
				passwordEnc = currentPerson.getCloudPassword();
				password = CloudTools.decryptCloudUserPassword(passwordEnc);
				cloudUser = currentPerson.getCloudUserName();
				privKey = currentPerson.getPrivateKey();
				publicKey = currentPerson.getPublicKey();	
				Thread authThread = new Thread(new Runnable() 
				{
					public void run()
					{
						setAuthenticated(cloudUser, password, privKey, publicKey);
					}
				});
				authThread.start();
			}
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("Failed to init cloud services in bg: " + e.getMessage());
		}
	
	}
	/**
	 * Set user to be authenticated on cloud services 
	 * @param username (email)
	 * @param password
	 * @param privKey
	 * @param pubKey
	 * @return
	 */	
	public CloudResponseCarrier setAuthenticated(String username, String password, String privKey, String pubKey) {
		try {

			String currentUser;
			currentUser = (m_CloudServices!=null)?m_CloudServices.getCurrentUser():null;

			// Discard existing views if different user who opens the app
			if(currentUser!=null && !currentUser.equalsIgnoreCase(username))
			{
				//Close open case views
				RxLogWriter.writeLogMsg("Discarding any open case views...");
				closeOpenCasesOnThisClient();
				//Remove case lists
				RxLogWriter.writeLogMsg("Emptying caselist caches...");
				m_cloudCasesList = Collections.synchronizedMap(new HashMap<String, CCloudCase>());
				m_serverCloudCaseList = null;
				m_multiCaseChainsLUT = new HashMap<>();
				m_multiCaseChainList = new ArrayList<>();
				if(m_activeMultiCaseChain!=null) {
					m_activeMultiCaseChain.removeUnfinishedCase(true);
					m_activeMultiCaseChain = null;
				}
				//Remove listeners from the old cloud service
				System.out.println("Removing case list listener(s) from old service...");

				if(m_caseListWorkers!=null && !m_caseListWorkers.isEmpty()) {
					synchronized (m_caseListWorkers) {
					for (Iterator<ICloudCaselistWorker> iterator = m_caseListWorkers.iterator(); iterator.hasNext();) {
						ICloudCaselistWorker caseListWorker = iterator.next();
						// Dead workers are removed from the local list. With no connection, every
						// worker is removed, since there is nothing to detach them from.
						if(!caseListWorker.isAlive() || m_CloudServices==null) {
							iterator.remove();
							continue;
						}
						m_CloudServices.removeCaselistWorker(caseListWorker);
					}
					}
				}
			}
			
			//Initialize cloud services for the user only if they have changed
			CloudResponseCarrier response = null;
			ICloudServices currentUserCloudServices = null;
			
			// This call is made for every login, and its result decides below whether the
			// connection is swapped.
			currentUserCloudServices = m_CloudConnectionProxy.getCloudServicesForUser(username, password, privKey, pubKey);

			if(m_CloudServices==null || !currentUserCloudServices.equals(m_CloudServices))
			{
				m_CloudServices = currentUserCloudServices;

				if(m_CloudServices==null){
					RxLogWriter.writeLogMsg("Cloud functions unavailable - Cloud services not initialized on server");
					return null;
				}
				else{//Auth ok
					System.out.println("Had to (re-)init CS for "+username);
					response = m_CloudServices.getAuthenticationResponse();
					currentUser = m_CloudServices.getCurrentUser();//Check if ok
				    //Re-add listeners to the new connection
					System.out.println("Add case list listener(s) to current Cloud service... Current user auth: "+currentUser);
					synchronized (m_caseListWorkers) {
					for (Iterator<ICloudCaselistWorker> iterator = m_caseListWorkers.iterator(); iterator.hasNext();) {
						ICloudCaselistWorker caseListWorker = iterator.next();
						if(!caseListWorker.isAlive()){
							iterator.remove();
							continue;
						}
						m_CloudServices.addCaselistWorker(caseListWorker);				
					}
					}
					//Update casesList and client
					//Should update, do it again because casesList has just changed and server side does not notify changes on init
					updateCasesListOnThisClient();
					refreshCloudTileowner();

				}				
			}
			else{
				if(m_CloudServices.isAuthenticated(username) 
				   && ( m_CloudServices.testConnection() == 200) ) {
					System.out.println("No need to (re-)init CS for "+username);
               	   	response = m_CloudServices.getAuthenticationResponse();
               	   	return response;
				}
				response = m_CloudConnectionProxy.setAuthenticated(username, password, privKey, pubKey);
				return response;                  
			}
			return response;
		} catch (RemoteException e) {
			e.printStackTrace(System.out);
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}	
		return null;
	}
	/**
	 * Return authenticated cloud services for the given user  
	 * @param username
	 * @param password
	 * @param privKey
	 * @param pubKey
	 */
	public ICloudServices getAuthenticatedCloudServices(String username, String password, String privKey, String pubKey) {
		// Does not change the stored connection, unlike setAuthenticated.
		try {
			return m_CloudConnectionProxy.getCloudServicesForUser(username, password, privKey, pubKey);
		} catch (RemoteException e) {
			e.printStackTrace(System.out);
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return null;
	}
	
	/**
	 * Keeps the current active chain only when it is for the same person, or when it has no
	 * patient yet. A null patient or a different person id starts a new, empty chain. The first
	 * call always creates a new one.
	 */
	public CloudMultiCaseChain getActiveCloudCaseChain(CPatient currentPatient) {
		if(m_activeMultiCaseChain==null) {
			m_activeMultiCaseChain = new CloudMultiCaseChain();
		}
		else {
			CPatient activeCasePatient = m_activeMultiCaseChain.getCPatient();
			if(currentPatient==null || (activeCasePatient!=null && activeCasePatient.getPersonID()!= currentPatient.getPersonID()) )
			{
				m_activeMultiCaseChain = new CloudMultiCaseChain();
			}
		}
		return m_activeMultiCaseChain;
	}

	public void setActiveCloudCaseChain(CloudMultiCaseChain cloudMultiCaseChain) {
		m_activeMultiCaseChain = cloudMultiCaseChain;
	}
	/**
	 * Check if cloud connection is alive
	 */
	public boolean isAlive() {
		// Alive means the proxy answers and a per-user connection has been set.
		try {
			return (m_CloudConnectionProxy!=null && m_CloudConnectionProxy.isAlive() && m_CloudServices!=null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public String getUsersPublicKey(String receiverID)
	{
		try {
			return m_CloudServices.getUsersPublicKey(receiverID);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public CloudResponseCarrier getUsersPublicKeyInResponse(String cloudUsername)
	{
		try {
			CloudResponseCarrier resp = m_CloudServices.getUsersPublicKeyInResponse(cloudUsername);
			return resp;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public int setUsersPublicKey(String keyString, String username)
	{
		try {
			return m_CloudServices.setUsersPublicKey(keyString, username);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// 0 is also what callers get when the remote call fails.
		return 0;
	}
	
	
	public boolean isAuthenticated(String cloudUsername)
	{
		if(m_CloudServices==null) return false;
		try {
			return m_CloudServices.isAuthenticated(cloudUsername);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public String getKonakartId() 
	{
		try {
			return m_CloudServices.getKonakartId();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getSendersKonakartId(String caseFileName) 
	{
		try {
			return m_CloudServices.getSendersKonakartId(caseFileName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public int deleteFile(String caseFile)
	{
		try {
			return m_CloudServices.deleteFile(caseFile);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * The case is flagged as listening only while the blocking import call runs. finally clears
	 * the flag on success and on failure, and 0 is returned on failure.
	 */
	public int importFileWS(CCloudCase caseObj) {
		try {
			ITransferInfo trInfo = new TransferInfo(caseObj);
			caseObj.setListeningTransfer(true);
			int retVal = 0;
			retVal = m_CloudServices.importFileWS(caseObj.getFileName(),0, trInfo);
			return retVal;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			caseObj.setListeningTransfer(false);
		}
		return 0;
	}

	public boolean deleteTransferFileFromServer(String caseFileName,int transferType) {
		try {
			return m_CloudServices.deleteTransferFile(caseFileName, transferType);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * A file already in the download folder is returned without contacting the server. If
	 * streaming fails, the returned File may point to a path that does not exist, so callers
	 * should check isFile.
	 */
	public File streamFileFromServerToClient(String caseFilename) {
		File newFile = null;
		SerializableRmiInputStream fileFromServer;
		try {
			//IF FILE EXISTS, JUST RETURN local copy 
			newFile = new File(CloudTools.getDownloadFolder()+caseFilename);
			if(newFile!=null && newFile.isFile())
			{
				RxLogWriter.writeLogMsg("File was already in local folder: "+newFile.getAbsolutePath());
				return newFile;
			}
			
			fileFromServer = m_CloudServices.streamFileFromServerToClient(caseFilename);
			newFile = FileTools.writeInputStreamToFile(newFile, fileFromServer);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return newFile;
	}
	/**
	 * Sends the given file to the server 
	 * @param caseObj
	 * @param filename the absolute path to the saved cloud case file (cannot be file object since the same method is used to send original cloud case (ZIP) and attachment package (ZA))
	 * @param emailLinkPackage 
	 * @return code for the completion status of the send operation
	 */
	public int exportFileWS(CCloudCase caseObj, String filename,boolean emailLinkPackage) {
		try {
			//Wait until the file is accessible
			File fileOnClient = new File(filename);
			for (int n = 1; !fileOnClient.isFile() && n<5; n++) {//Retry up to 4 times, waiting 2,4,6,8 secs
				RxLogWriter.writeLogMsg("Waiting for the uploadable file "+filename+" to be accessible... "+n);
				Thread.sleep(n*2000);
			}
			if(fileOnClient!=null && fileOnClient.isFile())
			{
				boolean isSameFileOnServer = m_CloudServices.isFileOnServer(fileOnClient.getName());//Check server copy from filename (local copy name)
				
				String filenameOnServer=null;
				if(isSameFileOnServer)
				{
					filenameOnServer = fileOnClient.getAbsolutePath();
				}
				else
				{
					byte[] cloudFileBytes = FileTools.readAsBytes(fileOnClient);
					// The whole file is read into memory before it is sent.
					filenameOnServer = m_CloudServices.moveFileFromClientToServer(cloudFileBytes, fileOnClient.getName());
				}	
				ITransferInfo trInfo = new TransferInfo(caseObj);
				caseObj.setListeningTransfer(true);
				int returnValue = m_CloudServices.exportFileWS(filenameOnServer, caseObj.getFileType(), trInfo,emailLinkPackage,caseObj.getReceiverEmail(),caseObj.getTrasientCasePwd(),caseObj.isLastCasePart(),caseObj.isBwCompatible(),caseObj.getDataType());
				return returnValue;
			}
			else{//case file to be uploaded could not be verified
				RxLogWriter.writeLogMsg("Cloud case to export did not exist, sending process aborting...");
				return -11;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			return -12;
		}
		catch (Exception e) {
			e.printStackTrace();
			return -12;
		}
		finally{
			if(caseObj!=null) caseObj.setListeningTransfer(false);
		}
	}

	public CloudResponseCarrier createCase(String caseFilename,String receiverEmail,int fileType,
			String caseId,CloudCaseParams encParams,String casePw,String patientName,String description,
			boolean isReverseCharged,boolean isSmileDesignExport,boolean isProcessed2dImages,String priorCaseId,
			boolean isMasterCase,String patientUUID,boolean isCadCamExport, boolean isBwCompatibleSelected, boolean anonymize)
	{
		try {
			return m_CloudServices.createCase(caseFilename, receiverEmail,fileType,caseId
					,encParams,casePw,patientName,description
					,isReverseCharged,isSmileDesignExport,isProcessed2dImages,priorCaseId
					,isMasterCase,patientUUID,isCadCamExport,isBwCompatibleSelected,anonymize);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public CloudResponseCarrier addReceiverData (String caseFilename,String receiverEmail,
			CloudCaseParams encParams,String casePw)
	{
		try {
			return m_CloudServices.addReceiverData(caseFilename, receiverEmail,encParams,casePw);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	public int setXMLFile(String caseFileName, String XMLFilePath)
	{
		try {
			String filenameOnServer = null;
			File fileOnClient = new File(XMLFilePath);
			// Unlike exportFileWS, the server check here takes the File itself, not just its name.
			boolean isSameFileOnServer = m_CloudServices.isFileOnServer(fileOnClient);
			if(isSameFileOnServer)
			{
				filenameOnServer = fileOnClient.getAbsolutePath();
			}
			else
			{
				byte[] cloudFileBytes = FileTools.readAsBytes(fileOnClient);
				filenameOnServer = m_CloudServices.moveFileFromClientToServer(cloudFileBytes, fileOnClient.getName());
			}	
			return m_CloudServices.setXMLFile(caseFileName, filenameOnServer);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public SerializableRmiInputStream getContentXMLAsStream(String caseFilename) {
		try {
			return m_CloudServices.getXMLFileAsStream(caseFilename);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public int testConnection() {
		try {
			return m_CloudServices.testConnection();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public CloudAccountInfo getCloudAccountInformation(String accountEmail) {
		try {
			return m_CloudServices.getCloudAccountInformation(accountEmail);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getNewCloudCaseId() {
		try {
			return m_CloudServices.getNewCloudCaseId();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getNewPatientUUID() {
		try {
			return m_CloudServices.getNewPatientUUID();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public CloudCaseParams getCloudCaseParams(String receiverEmail) {
		try {
			return m_CloudServices.getCloudCaseParams(receiverEmail);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<CloudContact> getContactList() 
	{
		try {
			return m_CloudServices.getContactList();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<CloudContact> searchContacts(String firstName,
			String lastName, String sendAddress, String company, String city) 
	{
		try {
			return m_CloudServices.searchContacts(firstName,lastName,sendAddress,company,city);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setOrUpdateContact(String name, String sendAddress, String company, String city, int status) 
	{
		try {
			m_CloudServices.setOrUpdateContact(name,sendAddress,company,city,status);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Add cloud listener to cloudservice listener list
	 * @param listener object implementing cloud change listener
	 */
	public void addCaselistWorker(CloudChangeListener listener) {
		try {
			ICloudCaselistWorker caselistWorker = null;
			if(listener!=null)
			{
				caselistWorker = new CloudCaselistWorker(listener);
				synchronized (m_caseListWorkers) {
					m_caseListWorkers.add(caselistWorker);
				}
			}
			if(m_CloudServices!=null && caselistWorker!=null) {
				 m_CloudServices.addCaselistWorker(caselistWorker);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isFileInServerDownloadDir(String fileName) {
		try {
			return m_CloudServices.isFileInDownloadDir(fileName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public String getFileMd5OnServer(CCloudCase caseObj) {
		try {
			return m_CloudServices.getFileMd5OnServerDlFolder(caseObj.getFileName());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;	
	}

	/**
	 * Serves the kept list when it has entries, and fetches anew otherwise. parseCloudCases clears
	 * the field first, to force a fetch.
	 */
	public SerializableCloudCaseList getCloudCasesBaseList() {
		try {
			if(m_serverCloudCaseList==null || m_serverCloudCaseList.isEmpty())
			{
				m_serverCloudCaseList = m_CloudServices.getCloudCasesList();
			}
			return m_serverCloudCaseList;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;	
	}

	public void updateCloudCases() {
		try {
			m_CloudServices.updateCloudCases();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public CloudResponseCarrier getAuthenticationResponse() {
		try {
			return m_CloudServices.getAuthenticationResponse();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * The case's listening flag is set to the server's answer, so a refused hook clears any
	 * earlier flag. Exceptions return false and leave the flag unchanged.
	 */
	public boolean hookListenerToDownload(CCloudCase caseObj) 
	{
		try {
			ITransferInfo trInfo = new TransferInfo(caseObj);
			boolean hooked = m_CloudServices.hookListenerToDownload(caseObj.getFileName(), trInfo);
			caseObj.setListeningTransfer(hooked);
			return hooked;
		} catch (RemoteException e) {
			e.printStackTrace(System.out);
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return false;
	}

	public boolean hookListenerToUpload(CCloudCase caseObj) {
		try {
			ITransferInfo trInfo = new TransferInfo(caseObj);
			boolean hooked = m_CloudServices.hookListenerToUpload(caseObj.getFileName(), trInfo);
			caseObj.setListeningTransfer(hooked);
			return hooked;
		} catch (RemoteException e) {
			e.printStackTrace(System.out);
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return false;
	}

	/**
	 * The local status is set before the remote update, so a failed remote call leaves the two out
	 * of step.
	 */
	public void updateInternalStatus(CCloudCase caseObj, int internalStatus) {
		try {
			caseObj.setInternalStatus(internalStatus);
			m_CloudServices.updateInternalStatus(caseObj.getFileName(), internalStatus);			
		} catch (RemoteException e) {
			e.printStackTrace(System.out);
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}
		
	}

	public void updateCasePatient(CCloudCase caseObj, Person patient) {
		try {
			caseObj.setPatient(patient);
			m_CloudServices.updateCasePatient(caseObj.getFileName(), patient);			
		} catch (RemoteException e) {
			e.printStackTrace(System.out);
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}
		
	}

	/**
	 * The retry is issued with the server's copy of the case, looked up by file name, not with the
	 * local object.
	 */
	public void retryUploadManual(CCloudCase caseObj, long uploadRetryDelay) {
		try {
			CCloudCaseBase caseObjServer = m_CloudServices.getCloudCaseListObj(caseObj.getFileName());
			m_CloudServices.retryUpload(caseObjServer, uploadRetryDelay,true);
		}
		catch (RemoteException e) {
			e.printStackTrace(System.out);
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}
		
	}

	/**
	 * After both keys are set, the server refreshes its cases, so the key change takes effect on
	 * the list.
	 */
	public void setKeys(String publicKey, String privateKey) 
	{
		try {
			m_CloudServices.setPrivKey(privateKey);
			m_CloudServices.setPubKey(publicKey);
			m_CloudServices.updateCloudCases();
		}
		catch (RemoteException e) {
			e.printStackTrace(System.out);
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	public void setCasesDateFrom(int casesDateFrom) {
		try {
			m_CloudServices.setCasesDateFrom(casesDateFrom);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int getCasesDateFrom() {
		try {
			return m_CloudServices.getCasesDateFrom();
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// When the server cannot answer, the value from RxTimeTools.getDateInt(60) is returned in
		// place of the stored setting.
		return RxTimeTools.getDateInt(60);
	}
	
	public String getCurrentUser() {
		try {
			return m_CloudServices.getCurrentUser();
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<CloudContact> getCaseReceiversList(String caseId) {
		try {
			return m_CloudServices.getCaseReceiversList(caseId);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Matches chains by person id under the chain list's monitor. currentPatient must not be null
	 * whenever any chain has a patient. Chains without a patient are skipped.
	 */
	public ArrayList<CloudMultiCaseChain> getAllCaseChainsPerPatient(CPatient currentPatient) {
		ArrayList<CloudMultiCaseChain> caseChainsPerPatient = new ArrayList<CloudMultiCaseChain>();
		if(m_multiCaseChainList!=null)
		{
			synchronized (m_multiCaseChainList) {
				for(CloudMultiCaseChain multiCaseChain : m_multiCaseChainList)
				{
					CPatient casePatient = multiCaseChain.getCPatient();
					if(casePatient!=null && casePatient.getPersonID()== currentPatient.getPersonID())
					{
						caseChainsPerPatient.add(multiCaseChain);
					}
				}
			}
		}
		return caseChainsPerPatient;
	}

	/**
	 * Sends every image part of the case to the server cache, one call per image. An exception
	 * stops the rest of the images, and it is only printed.
	 */
	public void addCaseImagesToCache(CCloudCase caseObj) {
		try {
			if(caseObj.getImageList()!=null)
			{
				for(CDecodedImage cdimage : caseObj.getImageList())
				{
					m_CloudServices.addImageListToCache(cdimage.getCImage(), false, false);
				}
			}	
			if(caseObj.getAttachmentList()!=null)
			{
				for(CDecodedImage cdimage : caseObj.getAttachmentList())
				{
					m_CloudServices.addImageListToCache(cdimage.getCImage(), false, false);
				}
			}
			if(caseObj.getImage3D()!=null)
			{
				m_CloudServices.addImageListToCache(caseObj.getImage3D(), false, false);
			}
			if(caseObj.getOrthoCase()!=null)
			{
				m_CloudServices.addImageListToCache(caseObj.getOrthoCase(), false, false);
			}
			if(caseObj.getSurfaceModels()!=null)
			{
				for(CImage cimage : caseObj.getSurfaceModels())
				{
					m_CloudServices.addImageListToCache(cimage, false, false);
				}
			}
			if(caseObj.getCadcamCaseCImage()!=null)
			{
				m_CloudServices.addImageListToCache(caseObj.getCadcamCaseCImage(), false, false);
			}
			if(caseObj.getSmileDesignCase()!=null)
			{
				m_CloudServices.addImageListToCache(caseObj.getSmileDesignCase(), false, false);
			}
		} catch (Exception e1) {
			e1.printStackTrace(System.out);
		}
	}

	public ICloudServices getCloudServices() {
		return m_CloudServices;
	}

	/**
	 * Returns null for a case not reached by the last rebuild, or before any rebuild.
	 */
	public CloudMultiCaseChain getCloudCaseChain(CCloudCase caseObj) {
		return getCloudCaseChain(caseObj.getCaseId());
	}
	public CloudMultiCaseChain getCloudCaseChain(String caseId) {
		if(m_multiCaseChainsLUT!=null) {
			return m_multiCaseChainsLUT.get(caseId);
		}
		else return null;
	}


	/**
	 * Only one tile owner is kept, and a later call replaces the earlier one.
	 */
	public void addCloudTileOwner(ICloudTileOwner i_cloudTileOwner) {
		m_cloudTileOwner = i_cloudTileOwner;
	}

}
