package kd.imc.bdm.file.util;

/** Replacement of the base-data module (kd.imc.bdm): error codes of file/data import services. */
public enum ErrorType {
    USER_ERROR_A0507("任务已被终止");

    private final String description;

    ErrorType(String description) {
        this.description = description;
    }

    public String getDescription() { return description; }
}
