import spaceport.computer.memory.physical.Document
def doc = Document.get('seed', 'example')
doc.cargo.set('planet', inputs.planet ?: 'Mars')
report.set('saved', doc.save().ok)
