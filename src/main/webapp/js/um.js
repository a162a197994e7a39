// Page functions the snippets call, and the set-up of the widgets some pages carry.

// Report filters and the rules' customer picker: completes a text field from a list of values.
// Lift's ajax text field sends its value on blur, so a chosen value is sent at once.
function applyPicker(selector, values) {
  $(selector).autocomplete({
    source: values,
    select: function (event, ui) {
      $(this).val(ui.item.value).blur();
      return false;
    }
  });
}

// Collection monitor: the messages of one collection (messages, keyed by collection id) or of
// one vCenter Server message (vcMessages, keyed by the time it was first seen) go into
// #messageDetails while the pointer rests on the failure's time.
function showMessageRows(headings, rows) {
  var table = $('<table/>'), tr = $('<tr/>');
  $.each(headings, function (i, heading) { tr.append($('<th/>').text(heading)); });
  table.append(tr);
  $.each(rows, function (i, row) {
    tr = $('<tr/>');
    $.each(row, function (j, cell) { tr.append($('<td/>').text(cell)); });
    table.append(tr);
  });
  $('#messageDetails').empty().append(table);
}

function displayMessages(collectionId) {
  showMessageRows(['Time', 'Product', 'Host', 'Message'], messages[collectionId] || []);
}

function displayVcMessage(firstTime) {
  var message = vcMessages[firstTime];
  showMessageRows(['First', 'Last', 'Occurrences', 'Host', 'Message'], message ? [message] : []);
}

function clearMessages() {
  $('#messageDetails').empty();
}

$(function () {
  // Manage: the tabs open on selectedTabIndex; until the provider and the outgoing email are
  // set up, only the provider, email and proxy tabs (0-2) can be chosen.
  if ($('#tabs').length) {
    $('#tabs').tabs({
      active: selectedTabIndex,
      disabled: isDefinedProviderAndEmail ? false : [3, 4, 5, 6]
    });
  }

  // Manage: a chosen start minute is saved at once (the form's hidden field saves it).
  $('#startMinute').change(function () { $(this.form).submit(); });

  // Rules: the vCenter Server inventory tree, loaded from POST /tree (a node's children are asked
  // for with its id). Choosing an item fills in the rule form: object type, vCenter Server and
  // managed object id.
  if ($('#vmTree').length) {
    $('#vmTree').tree({
      url: 'tree',
      onClick: function (node) {
        var item = node.attributes, index = nodeTypeToSelectionIndex[item.nodeType];
        if (index === undefined) return;
        $('#objectType').prop('selectedIndex', +index).change();
        $('#vcidValue').val(String(item.vcid)).change();
        $('#valueText input, #moIdText input').val(item.moref).blur();
      }
    });
  }

  // Rules: with many customers the customer is chosen by typing part of its name.
  if ($('#rulesCustomerPicker').length) {
    applyPicker('#rulesCustomerPicker', availableCustomers);
  }
});
