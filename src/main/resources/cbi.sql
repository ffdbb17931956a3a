CREATE TABLE IF NOT EXISTS t_cbi_config (fkey VARCHAR PRIMARY KEY, fvalue VARCHAR);
CREATE TABLE IF NOT EXISTS t_cbi_topic (fid BIGINT PRIMARY KEY, fnumber VARCHAR, fname VARCHAR, fdesc VARCHAR, ftype VARCHAR,
    fenable CHAR(1) DEFAULT '1', fupdatetime TIMESTAMP DEFAULT CURRENT_TIMESTAMP, fdatamodel VARCHAR, fquestions VARCHAR, finterpretation VARCHAR,
    fpersona VARCHAR, fhelpdoc VARCHAR, fextend VARCHAR, fwarningrules VARCHAR, fanalysis VARCHAR, fworkflow VARCHAR);
CREATE TABLE IF NOT EXISTS t_cbi_session (fid VARCHAR PRIMARY KEY, fuserid BIGINT, ftopicid BIGINT, ftype VARCHAR);
CREATE TABLE IF NOT EXISTS t_cbi_chatrecord (frequestid VARCHAR PRIMARY KEY, fsessionid VARCHAR, fuserid VARCHAR, fquestion VARCHAR);
CREATE TABLE IF NOT EXISTS t_cbi_chatdata (fid VARCHAR PRIMARY KEY, frequestid VARCHAR, ftype VARCHAR, ftopicid BIGINT,
    fbasedate VARCHAR, fchatdsl VARCHAR, fquerydsl VARCHAR);
CREATE TABLE IF NOT EXISTS t_cbi_feedback (frequestid VARCHAR, fuserid BIGINT, ftype VARCHAR, fcontent VARCHAR);
CREATE TABLE IF NOT EXISTS t_cbi_recall (findexname VARCHAR, fkeyword VARCHAR, ftype VARCHAR);
CREATE TABLE IF NOT EXISTS t_cbi_userdefined (fuserid BIGINT, ftype VARCHAR, fvalue VARCHAR, PRIMARY KEY (fuserid, ftype));
CREATE TABLE IF NOT EXISTS t_cbi_privacy (fcode VARCHAR PRIMARY KEY, fname VARCHAR, fcontent VARCHAR);
CREATE TABLE IF NOT EXISTS t_cbi_privacysign (fuserid BIGINT, fcode VARCHAR, PRIMARY KEY (fuserid, fcode));
CREATE TABLE IF NOT EXISTS t_cbi_wfnode (fseq BIGINT AUTO_INCREMENT, fid VARCHAR PRIMARY KEY, frequestid VARCHAR, fparentid VARCHAR,
    fnodeid VARCHAR, fname VARCHAR, ftype VARCHAR, finput VARCHAR, foutput VARCHAR, fstatus VARCHAR, fstarttime TIMESTAMP, fendtime TIMESTAMP);
MERGE INTO t_cbi_privacy KEY (fcode) VALUES ('chatbi_privacy_agreement', '隐私协议', '仅为回答您的数据问题处理您的提问。');
