package kd.imc.sim.schedule.issue.autoissue;

public class BillAutoIssueHandler {
}
