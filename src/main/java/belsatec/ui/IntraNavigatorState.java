package belsatec.ui;

/** The print editor's intraoral navigator state; the workspace hands a new one over. */
public class IntraNavigatorState {
}
