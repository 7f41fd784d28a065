package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): invoice layout file types (by extension). */
public enum FileType {
    PDF("pdf"), OFD("ofd"), XML("xml"), JPG("jpg");

    private final String fileExtension;

    FileType(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() { return fileExtension; }
}
