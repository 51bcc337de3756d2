/*
 * The page's side of one ScheduleSMS service: each call is a cordova.exec on the service, and the
 * Java side calls the three hooks, which do nothing until the app replaces them.
 */
var exec = require('cordova/exec');

module.exports = function (service) {
    function call(action, args, success, error) {
        exec(success, error, service, action, args);
    }

    return {
        start: function (success, error) {
            call('start', [], success, error);
        },
        stop: function (success, error) {
            call('stop', [], success, error);
        },
        getOptions: function (success, error) {
            call('getOptions', [], success, error);
        },
        // options: { startTime (ms), interval (seconds), alwaysWake (0/1), notifyProgress (0/1) }
        setOptions: function (options, success, error) {
            call('setOptions', [options], success, error);
        },
        // items: [{ id, phone, message, CrdName, CntName }]
        addToLocal: function (items, success, error) {
            call('addToLocal', [items], success, error);
        },
        getState: function (success, error) {
            call('getState', [], success, error);
        },

        // The run's state changed: ask getState.
        onschstatechange: function () {},
        // A message was handed to the phone: sendCount of totalCount rows are now marked.
        oncountchange: function (sendCount, totalCount) {},
        // A row's report: type is 'sent' or 'delivery', status its result code.
        onstatuschange: function (id, type, status) {}
    };
};
