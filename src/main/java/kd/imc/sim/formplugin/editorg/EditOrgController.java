package kd.imc.sim.formplugin.editorg;

public class EditOrgController {
}
