/*
 * Scheduled cleanup of temporary preview files. Under a cluster lock it queries
 * sim_invoice_temp_file rows created on or before midnight yesterday and deletes each stored file
 * through the attachment file service. It then deletes the records of only those files whose
 * deletion did not throw, in batches of 500.
 */
package kd.imc.sim.schedule.vatinvoicefile;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 描述: 删除临时文件
 **/
public class TempInvoicePreviewFileTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Another run holding the lock for more than 1000 ms makes this run return with nothing
        // deleted.
        try (DLock lock = DLock.create(TempInvoicePreviewFileTask.class.getName())) {
            if (!lock.tryLock(1000L)) {
                return;
            }
            // 临时文件只保留1天
            QFilter qFilter = new QFilter("createdate", "<=", DateUtils.addDay(DateUtils.trunc(new Date()), -1));

            DynamicObjectCollection tempFileList = QueryServiceHelper.query("sim_invoice_temp_file", String.join(",", "id", "filefullname"),
                    qFilter.toArray());


            if (CollectionUtils.isEmpty(tempFileList)) {
                return;
            }
            List<Object> deleteIds = new ArrayList<>(tempFileList.size());

            FileService fileService = FileServiceFactory.getAttachmentFileService();
            for (DynamicObject tempFile : tempFileList) {

                // When the file delete throws, the id is not collected, so its record stays and is
                // picked up again by a later run.
                try {
                    fileService.delete(tempFile.getString("filefullname"));
                    deleteIds.add(tempFile.getString("id"));
                } catch (Exception ignored) {
                }
            }

            if (CollectionUtils.isEmpty(deleteIds)) {
                return;
            }
            // Splits the ids into batches, e.g. 1200 ids become calls of 500, 500 and 200.
            List<List<Object>> groupDeleteList = Lists.partition(deleteIds, 500);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("sim_invoice_temp_file");
            for (List<Object> deleteIdList : groupDeleteList) {
                DeleteServiceHelper.delete(dataEntityType, deleteIdList.toArray());
            }
        }
    }

}
