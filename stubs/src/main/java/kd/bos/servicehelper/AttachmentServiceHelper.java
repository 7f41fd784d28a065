package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.stub.MemStore;

/**
 * Stand-in of the host platform (kd.bos): attachments of records. A temporary file is moved to the
 * file service; an attachment is a stored {@code bos_attachment} record naming the record it belongs to.
 */
public final class AttachmentServiceHelper {
    private AttachmentServiceHelper() {
    }

    /** Moves a temporary file (by its URL) to the file service; the file's path there. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pk, String name) {
        String path = "/" + appId + "/" + formId + "/" + pk + "/" + name;
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl)) {
            if (in == null) {
                throw new KDBizException("temporary file not found: " + tempUrl);
            }
            return FileServiceFactory.getAttachmentFileService().upload(path, in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the attachments (maps with name, url, size...) of the record in the given panel. */
    public static void upload(String formId, Object pk, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> a : attachments) {
            DynamicObject o = new DynamicObject("bos_attachment");
            o.set("formid", formId);
            o.set("interid", pk);
            o.set("attachkey", attachKey);
            a.forEach((k, v) -> o.set(k, v));
            o.set("id", null);
            MemStore.save(o);
        }
    }
}
