CREATE TABLE t_sales (fregion VARCHAR, fproduct VARCHAR, fdate DATE, famount DECIMAL(12, 2));
INSERT INTO t_sales VALUES ('华东', 'A', '2026-03-05', 100), ('华东', 'B', '2026-03-20', 50), ('华北', 'A', '2026-03-10', 70),
    ('华北', 'A', '2026-02-10', 40), ('华东', 'A', '2025-12-01', 30);
SET @model = '{"table":"t_sales","metrics":[{"name":"销售额","field":"famount","aggregation":"sum"}],"dimensions":[{"name":"地区","field":"fregion"},{"name":"产品","field":"fproduct"},{"name":"日期","field":"fdate","time":true}]}';
INSERT INTO t_cbi_topic (fid, fnumber, fname, fdesc, ftype, fupdatetime, fdatamodel, fquestions, finterpretation)
    VALUES (1, 'T001', '销售主题', '销售数据', 'topic', '2026-01-01', @model, '["各地区销售额"]', '先看总量');
INSERT INTO t_cbi_topic (fid, fname, ftype, fenable) VALUES (3, '停用销售', 'topic', '0');
INSERT INTO t_cbi_topic (fid, fnumber, fname, ftype, fupdatetime, fdatamodel, fpersona, fhelpdoc, fextend, fwarningrules, fanalysis, fworkflow)
    VALUES (2, 'A001', '销售智能体', 'agent', '2026-02-01', @model, '分析师', '文档', '{"icon":"a.png"}',
    '[{"metricName":"销售额","operator":">","threshold":200},{"metricName":"销售额","operator":"<=","threshold":200}]',
    '[{"metricName":"销售额","attributionDimensions":["产品"],"drillDimensions":["日期"]}]',
    '{"nodes":[{"id":"n1","type":"llm"},{"id":"n2","type":"tool","nodes":[{"id":"n3"},{"id":"n4"}]}]}');
INSERT INTO t_cbi_session VALUES ('s1', 1, 1, 'topic'), ('s2', 1, 2, 'agent');
INSERT INTO t_cbi_recall VALUES ('idx', '销售额', 'metric'), ('idx', '销售量', 'metric'), ('idx', '华东', 'dimension'), ('x', '销售额', 'metric');
INSERT INTO t_cbi_chatdata (fid, ftype, ftopicid, fbasedate) VALUES ('dt', 'topic', 1, '2026-03-15'), ('da', 'agent', 2, '2026-03-15');
