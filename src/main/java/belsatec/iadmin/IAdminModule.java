package belsatec.iadmin;

/** The administration part that a module may bring along. */
public interface IAdminModule {
}
