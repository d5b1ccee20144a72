package belsatec.imodule;

public interface IPatientPanelFx {
}
