// plugin.schedulesms: the page's API of the ScheduleSMS service (com.plugin.schedulesms).
module.exports = require('./api')('ScheduleSMS');
