function onStart() { console.log("onStart"); }
function onStop() { console.log("onStop"); }
