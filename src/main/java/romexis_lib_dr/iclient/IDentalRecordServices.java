package romexis_lib_dr.iclient;

public interface IDentalRecordServices {
}
