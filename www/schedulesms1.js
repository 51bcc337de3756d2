// plugin.schedulesms1: the page's API of the ScheduleSMS1 service (com.plugin.schedulesms1).
module.exports = require('./api')('ScheduleSMS1');
