package belsatec.tools;

import java.rmi.RemoteException;

import belsatec.imodule.IRxAppListener;
import belsatec.localunit.LocalUnit;

import ralradex.iserver.IBaseProxy;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * Class that listen to events in romexis in order to track client usage
 *
 */

public class UsageTrackingEventListener implements IRxAppListener {

    /**
     * State of the last event, compared against the next one to choose what to report.
     */
    private CPatient m_CurrentPatient;
    private CUser m_CurrentUser;
    private IBaseProxy m_BaseProxy;
    int m_PatientSessionID = 0;

    /**
     *
     * @param patient
     */
    @Override
    public void patientChanged(final CPatient patient) {
        // Reopening the same person is not reported. A null patient when none was open reports
        // nothing.
        boolean isPatient = false;

        // The current patient changed
        if (patient != null) {
            isPatient = true;
            // A patient is opened while another patient is currently open
            if (m_CurrentPatient != null) {
                // The patient that was open is a different than the current patient
                if (patient.getPersonID() != m_CurrentPatient.getPersonID()) {
                    try {
                        // Failures of the remote call, including a proxy not yet set, are only
                        // printed. The local trackChange still runs.
                        m_BaseProxy.trackPatientSession(isPatient);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch(Exception e1) {
                        e1.printStackTrace();
                    }
                    UsageTrackingTools.trackChange("Patient changed ");
                }
            } // No patient was opened yet during the rx app being open
            else {
                try {
                    m_BaseProxy.trackPatientSession(isPatient);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch(Exception e1) {
                    e1.printStackTrace();
                }
                UsageTrackingTools.trackChange("Patient opened ");
            }
        } else if (m_CurrentPatient != null) {
            // All patients were closed
            isPatient = false;
            try {
                m_BaseProxy.trackPatientSession(isPatient);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch(Exception e1) {
                e1.printStackTrace();
            }
            UsageTrackingTools.trackChange("All patients closed  ");
        }
        // Updated on every call, including to null.
        m_CurrentPatient = patient;
    }

    /**
     *
     * @param user
     */
    @Override
    public void userChanged(CUser user) {
        // Same pattern as patientChanged. A login with the same person ID is not reported.
        boolean isUser = false;
        // The current user changed
        if (user != null) {
            isUser = true;
            if (m_CurrentUser != null) {
                // The current user changed to a different user than the initial one
                if (user.getPersonID() != m_CurrentUser.getPersonID()) {

                    try {
                        m_BaseProxy.trackUserSession(isUser, user.getUser().getUsername());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch(Exception e1) {
                        e1.printStackTrace();
                    }
                    UsageTrackingTools.trackChange(user.getPersonID(), "User changed. Current user");
                }
            } // At the moment an user is logged in and no user was logged in before (initial login)
            else {
                m_CurrentUser = user;
                try {
                    m_BaseProxy.trackUserSession(isUser, user.getUser().getUsername());
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch(Exception e1) {
                    e1.printStackTrace();
                }
                UsageTrackingTools.trackChange(m_CurrentUser.getPersonID(), "User logged in. Current user");
            }
            m_CurrentUser = user;
        } else if (m_CurrentUser != null) {
            // No user logged in
            isUser = false;
            try {
                // "-1" stands in for the username when nobody is logged in.
                m_BaseProxy.trackUserSession(isUser, "-1");
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch(Exception e1) {
                e1.printStackTrace();
            }
            UsageTrackingTools.trackChange("No user logged in  ");
            m_CurrentUser = null;
        }
    }

    /**
     * Dental unit connections are not tracked.
     */
    @Override
    public void dentalUnitConnected(LocalUnit unit) {

    }

    /**
     *
     * @param baseProxy
     */
    public void setBaseProxy(IBaseProxy baseProxy) {
        m_BaseProxy = baseProxy;
    }

    @Override
    public void moduleChanged(String moduleName) {
        // Every module switch is reported as a page view.
        UsageTrackingTools.sendPageView(moduleName, false);
    }
}
