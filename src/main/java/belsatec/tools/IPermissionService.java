package belsatec.tools;

public interface IPermissionService {
}
