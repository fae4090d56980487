-- Tables of the invoice-receiving module's entities: entity x = table t_x, field y = column fy, id = fid.
-- A column referencing another table's fid is a base-data field. Table comment 'entry:<entity>.<key>'
-- marks an entry (fid = parent, fentryid = row, fseq = order); 'mulbasedata:<entity>.<key>-><entity>'
-- a multi-select reference (fid, fpkid, fbasedataid). Column comment 'caption|combo:v=text;...' gives
-- drop-down captions, 'caption|multilang' a multi-language text.

-- Settings
CREATE TABLE t_rim_config (fid BIGINT PRIMARY KEY, ftype VARCHAR(100), fkey VARCHAR(100), fvalue VARCHAR(2000));
CREATE TABLE t_imc_config (fid BIGINT PRIMARY KEY, fgroup VARCHAR(100), fkey VARCHAR(100), fvalue VARCHAR(2000));
CREATE TABLE t_rim_cache (fkey VARCHAR(500) PRIMARY KEY, fvalue CLOB, fexpire_time TIMESTAMP);

-- Invoices and their expense relations
CREATE TABLE t_rim_invoice (
    fid BIGINT PRIMARY KEY,
    fserial_no VARCHAR(100) COMMENT '发票流水号',
    finvoice_code VARCHAR(20) COMMENT '发票代码',
    finvoice_no VARCHAR(30) COMMENT '发票号码',
    foriginal_state VARCHAR(10) COMMENT '签收状态|combo:0=未签收;1=已签收'
);
CREATE TABLE t_rim_expense_relation (
    fid BIGINT PRIMARY KEY,
    fexpense_id VARCHAR(100),
    fexpense_num VARCHAR(100),
    fserial_no VARCHAR(100)
);

-- Bill matching rules and stock-in bills
CREATE TABLE t_rim_bill_match_rule (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(200),
    fcreateorg BIGINT REFERENCES t_bos_org(fid),
    fuseorg BIGINT REFERENCES t_bos_org(fid),
    forg BIGINT REFERENCES t_bos_org(fid),
    fsrccreateorg BIGINT REFERENCES t_bos_org(fid),
    fctrlstrategy VARCHAR(10),
    fkey VARCHAR(100),
    finvoice_amount BOOLEAN DEFAULT FALSE,
    funit_price BOOLEAN DEFAULT FALSE,
    fnum BOOLEAN DEFAULT FALSE,
    fpercent_abs_amount VARCHAR(1) COMMENT '金额容差方式|combo:0=百分比;1=绝对值',
    fpercent_amount DECIMAL(23,10) DEFAULT 0,
    fabs_amount DECIMAL(23,10) DEFAULT 0,
    fpercent_abs_price VARCHAR(1) COMMENT '单价容差方式|combo:0=百分比;1=绝对值',
    fpercent_price DECIMAL(23,10) DEFAULT 0,
    fabs_price DECIMAL(23,10) DEFAULT 0,
    fpercent_abs_num VARCHAR(1) COMMENT '数量容差方式|combo:0=百分比;1=绝对值',
    fpercent_num DECIMAL(23,10) DEFAULT 0,
    fabs_num DECIMAL(23,10) DEFAULT 0
);
CREATE TABLE t_rim_field_setting (fid BIGINT PRIMARY KEY);
CREATE TABLE t_rim_field_setting_entry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fkey VARCHAR(100), fname VARCHAR(200));
COMMENT ON TABLE t_rim_field_setting_entry IS 'entry:rim_field_setting.entryentity';
CREATE TABLE t_rim_instock_bill (
    fid BIGINT PRIMARY KEY,
    fbillno VARCHAR(100),
    fissue_date TIMESTAMP,
    forg_no VARCHAR(50),
    forg BIGINT REFERENCES t_bos_org(fid),
    fsupplier_no VARCHAR(50),
    fsupplier_name VARCHAR(200),
    fsupplier BIGINT REFERENCES t_bd_supplier(fid),
    fsystem VARCHAR(50),
    fcreator BIGINT REFERENCES t_bos_user(fid),
    fmatch_status VARCHAR(10) COMMENT '匹配状态|combo:1=未匹配;2=部分匹配;3=完全匹配',
    fmatch_degree DECIMAL(23,10) DEFAULT 0
);
CREATE TABLE t_rim_instock_bill_item (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INT,
    funiqueid VARCHAR(100),
    fmaterial_seq DECIMAL(23,10) DEFAULT 0,
    funit_text VARCHAR(50),
    fnum DECIMAL(23,10) DEFAULT 0,
    funit_price DECIMAL(23,10) DEFAULT 0,
    fmaterial_name VARCHAR(200),
    forder_seq DECIMAL(23,10) DEFAULT 0,
    forderno VARCHAR(100),
    famount DECIMAL(23,2) DEFAULT 0,
    fline_match_status VARCHAR(10)
);
COMMENT ON TABLE t_rim_instock_bill_item IS 'entry:rim_instock_bill.items';

-- Temporary files and the download center
CREATE TABLE t_rim_temp_file (fid BIGINT PRIMARY KEY, fpath VARCHAR(500), ffilename VARCHAR(200), fcreatetime TIMESTAMP);
CREATE TABLE t_bdm_download_center (
    fid BIGINT PRIMARY KEY,
    fapplytime TIMESTAMP,
    fappid VARCHAR(50),
    fsource VARCHAR(200),
    ffilename VARCHAR(200),
    fhandlestate VARCHAR(10) COMMENT '处理状态|combo:1=处理中;2=已完成;3=失败',
    fapplicant VARCHAR(50),
    fexp_param VARCHAR(500),
    fdelstate VARCHAR(10),
    ffile_type VARCHAR(10),
    fqfilter_tag CLOB,
    ffileurl VARCHAR(500)
);
CREATE TABLE t_bdm_download_center_detail (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fserial_no VARCHAR(100), fdeal_result VARCHAR(10));
COMMENT ON TABLE t_bdm_download_center_detail IS 'entry:bdm_download_center.invoice_detail';

-- Logs and temporary data that the clean-up job removes after their retention
CREATE TABLE t_rim_recognition_result (fid BIGINT PRIMARY KEY, fcreate_time TIMESTAMP);
CREATE TABLE t_rim_check_result (fid BIGINT PRIMARY KEY, fcheck_time TIMESTAMP);
CREATE TABLE t_rim_down_account (fid BIGINT PRIMARY KEY, fcreatetime TIMESTAMP);
CREATE TABLE t_rim_invoice_log (fid BIGINT PRIMARY KEY, fcreate_time TIMESTAMP);
CREATE TABLE t_rim_down_input (fid BIGINT PRIMARY KEY, fmodifytime TIMESTAMP);
CREATE TABLE t_rim_down_apply_log (fid BIGINT PRIMARY KEY, fcreatetime TIMESTAMP);
CREATE TABLE t_rim_leqi_purpose (fid BIGINT PRIMARY KEY, fhandle_status VARCHAR(10), fcreatetime TIMESTAMP);
CREATE TABLE t_rim_select_account (fid BIGINT PRIMARY KEY, fhandle_status VARCHAR(10), fcreate_time TIMESTAMP);
CREATE TABLE t_rim_select_log (fid BIGINT PRIMARY KEY, fcreate_time TIMESTAMP);
CREATE TABLE t_rim_down_log (fid BIGINT PRIMARY KEY, fcreatetime TIMESTAMP);
CREATE TABLE t_rim_expense_df_log (fid BIGINT PRIMARY KEY, fcreate_time TIMESTAMP);
CREATE TABLE t_rim_async_recog_task (fid BIGINT PRIMARY KEY, fcreatetime TIMESTAMP);
CREATE TABLE t_rim_fpzs_temp_list (fid BIGINT PRIMARY KEY, fcreatetime TIMESTAMP);
CREATE TABLE t_rim_check_record (fid BIGINT PRIMARY KEY, fcreate_time TIMESTAMP);

-- ===== download (issues 3, 8): download logs and ledger, invoice pool fields they write, Leqi purposes, blacklist, image notify
ALTER TABLE t_rim_down_log ADD COLUMN IF NOT EXISTS forg BIGINT REFERENCES t_bos_org(fid);
ALTER TABLE t_rim_down_log ADD COLUMN IF NOT EXISTS ftax_no VARCHAR(50);
ALTER TABLE t_rim_down_log ADD COLUMN IF NOT EXISTS finout VARCHAR(10) COMMENT '下载类型|combo:1=进项全量;2=销项全量;3=进项要素;4=数电文件;5=农产品;7=勾选统计;8=勾选信息';
ALTER TABLE t_rim_down_log ADD COLUMN IF NOT EXISTS faws_invoice_type VARCHAR(200);
ALTER TABLE t_rim_down_log ADD COLUMN IF NOT EXISTS fstart_date TIMESTAMP;
ALTER TABLE t_rim_down_log ADD COLUMN IF NOT EXISTS fend_date TIMESTAMP;
ALTER TABLE t_rim_down_log ADD COLUMN IF NOT EXISTS fbatch_no VARCHAR(100);
ALTER TABLE t_rim_down_log ADD COLUMN IF NOT EXISTS ftaskno VARCHAR(100);
ALTER TABLE t_rim_down_log ADD COLUMN IF NOT EXISTS fgov_status VARCHAR(10) COMMENT '同步状态|combo:1=申请中;2=数据不全;3=下载成功;4=下载失败;5=已受理;6=进销项下载处理中;7=重新下载;8=已作废';
ALTER TABLE t_rim_down_log ADD COLUMN IF NOT EXISTS fdescription VARCHAR(500);
ALTER TABLE t_rim_down_log ADD COLUMN IF NOT EXISTS fmodifytime TIMESTAMP;
ALTER TABLE t_rim_down_account ADD COLUMN IF NOT EXISTS fbatch_no VARCHAR(100);
ALTER TABLE t_rim_down_account ADD COLUMN IF NOT EXISTS ftax_no VARCHAR(50);
ALTER TABLE t_rim_down_account ADD COLUMN IF NOT EXISTS finvoice_code VARCHAR(20);
ALTER TABLE t_rim_down_account ADD COLUMN IF NOT EXISTS finvoice_no VARCHAR(30);
ALTER TABLE t_rim_down_account ADD COLUMN IF NOT EXISTS finvoice_date TIMESTAMP;
ALTER TABLE t_rim_down_account ADD COLUMN IF NOT EXISTS ftotal_amount DECIMAL(23,2) DEFAULT 0;
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS forg BIGINT REFERENCES t_bos_org(fid);
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS finvoice_type BIGINT;
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS finvoice_date TIMESTAMP;
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fbuyer_tax_no VARCHAR(50);
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fbuyer_name VARCHAR(200);
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fsaler_tax_no VARCHAR(50);
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fsaler_name VARCHAR(200);
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS famount DECIMAL(23,2) DEFAULT 0;
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS ftotal_tax_amount DECIMAL(23,2) DEFAULT 0;
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS ftotal_amount DECIMAL(23,2) DEFAULT 0;
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fauthenticate_flag VARCHAR(10) DEFAULT '0';
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fdeduction_purpose VARCHAR(10);
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS ftax_period TIMESTAMP;
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fselect_time TIMESTAMP;
ALTER TABLE t_rim_leqi_purpose ADD COLUMN IF NOT EXISTS forg BIGINT REFERENCES t_bos_org(fid);
ALTER TABLE t_rim_leqi_purpose ADD COLUMN IF NOT EXISTS ftax_no VARCHAR(50);
ALTER TABLE t_rim_leqi_purpose ADD COLUMN IF NOT EXISTS finvoice_code VARCHAR(20);
ALTER TABLE t_rim_leqi_purpose ADD COLUMN IF NOT EXISTS finvoice_no VARCHAR(30);
ALTER TABLE t_rim_leqi_purpose ADD COLUMN IF NOT EXISTS foperate_type VARCHAR(10) COMMENT '操作类型|combo:1=用途下载;2=撤销勾选;3=勾选';
ALTER TABLE t_rim_leqi_purpose ADD COLUMN IF NOT EXISTS fdescription VARCHAR(500);
ALTER TABLE t_rim_leqi_purpose ADD COLUMN IF NOT EXISTS fmodifytime TIMESTAMP;
CREATE TABLE IF NOT EXISTS t_rim_invoice_file (fid BIGINT PRIMARY KEY, fserial_no VARCHAR(100));
ALTER TABLE t_rim_invoice_file ADD COLUMN IF NOT EXISTS ftax_pdf_url VARCHAR(500);
ALTER TABLE t_rim_invoice_file ADD COLUMN IF NOT EXISTS ftax_ofd_url VARCHAR(500);
ALTER TABLE t_rim_invoice_file ADD COLUMN IF NOT EXISTS ftax_xml_url VARCHAR(500);
CREATE TABLE IF NOT EXISTS t_bdm_einvoice_account (fid BIGINT PRIMARY KEY, ftaxno VARCHAR(50), fclientid VARCHAR(100), fcity VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_bdm_enterprise_baseinfo (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50) COMMENT '税号');
ALTER TABLE t_bdm_enterprise_baseinfo ADD COLUMN IF NOT EXISTS fdk_type VARCHAR(10) COMMENT '收票通道|combo:2=默认;4=新电子税局平台;5=乐企平台';
CREATE TABLE IF NOT EXISTS t_rim_tax_blacklist (fid BIGINT PRIMARY KEY, ftax_no VARCHAR(50), fname VARCHAR(200), freason VARCHAR(500), fupdate_date TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_rim_notify_log_detail (fid BIGINT PRIMARY KEY, fparam CLOB, fpost_data TIMESTAMP COMMENT '通知时间', ferror_info VARCHAR(500));
CREATE TABLE IF NOT EXISTS t_rim_history_data (fid BIGINT PRIMARY KEY, fclient_id VARCHAR(100) COMMENT '发票云客户端', forg BIGINT REFERENCES t_bos_org(fid));
