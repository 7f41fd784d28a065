package kd.bos.fileservice;

/** Stand-in of the host platform (kd.bos): gives the in-memory file service. */
public final class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
