package romexis_lib_resource.iclient;

public interface IFiles {
}
